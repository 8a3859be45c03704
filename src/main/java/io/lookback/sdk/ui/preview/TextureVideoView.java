package io.lookback.sdk.ui.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** A TextureView to show video; TexturePlayer plays into it. */
public class TextureVideoView extends TextureView {

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
