package com.dormevex.johngbalite;

import com.dormevex.activity.GameActivity;

/**
 * The Game Boy Advance game screen: the game screen as GameActivity runs it.
 */
public class GbaActivity extends GameActivity {
}
