package com.mivorio.dev433056.app471224;

/**
 * Base of the dashboard-style list screens.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
