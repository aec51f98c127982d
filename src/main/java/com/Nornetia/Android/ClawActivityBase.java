package com.Nornetia.Android;

import androidx.appcompat.app.AppCompatActivity;

//-----------------------------------------------------------------------------
// ClawActivityBase class: the Android activity that ClawActivity builds on.
//-----------------------------------------------------------------------------
public class ClawActivityBase extends AppCompatActivity
{
}
