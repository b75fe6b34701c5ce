package com.galsanor.tasks_trial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
