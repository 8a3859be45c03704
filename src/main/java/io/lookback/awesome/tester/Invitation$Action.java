package io.lookback.awesome.tester;
