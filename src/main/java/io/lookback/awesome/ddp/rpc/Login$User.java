package io.lookback.awesome.ddp.rpc;
