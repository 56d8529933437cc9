package com.bravatec.babyfeeding.shared;

public final class R {
    private R() {}
}
