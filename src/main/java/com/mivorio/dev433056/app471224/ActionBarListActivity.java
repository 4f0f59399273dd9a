/*
 * Abstract MivorioActivity base that adds list item click handling; declares no members.
 */
package com.mivorio.dev433056.app471224;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
