/*
 * Empty common base class for the app's activities; MainActivity extends it.
 */
package com.braranex.mybalance.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity
{
}
