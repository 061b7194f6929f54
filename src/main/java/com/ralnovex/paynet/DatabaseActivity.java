package com.ralnovex.paynet;

/**
 * Abstract class that inherits from BaseActivity.
 */
public abstract class DatabaseActivity extends BaseActivity {
}
