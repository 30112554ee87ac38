package com.ea;

import java.util.ArrayList;
import java.util.List;

/**
 * What the native engine's shadows were called with, in order, as "Name" or "Name(arg, ...)".
 */
public final class NativeCalls {
    public static final List<String> calls = new ArrayList<>();

    private NativeCalls() {
    }

    public static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "(" : ", ").append(args[i]).append(i == args.length - 1 ? ")" : "");
        }
        calls.add(call.toString());
    }
}
