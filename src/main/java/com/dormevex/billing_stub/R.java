package com.dormevex.billing_stub;

// dummy implementation of R
public final class R {
    private R() {
    }
}
