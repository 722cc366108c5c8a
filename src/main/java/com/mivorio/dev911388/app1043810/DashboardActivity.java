package com.mivorio.dev911388.app1043810;

/**
 * Base of the screens that lead to the others.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
