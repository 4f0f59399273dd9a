// Stand-in for the preference library's PreferenceFragmentCompat: a support Fragment that calls
// its (obfuscated) onCreatePreferences, a(), when it is created.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
