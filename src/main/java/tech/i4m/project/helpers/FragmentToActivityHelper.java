/*
 * Callback contract for fragments to message their host or open fragments.
 */
package tech.i4m.project.helpers;

import androidx.fragment.app.Fragment;

public interface FragmentToActivityHelper {
    void communicate(String message);
    void openNewFragment(String fragmentID, Fragment fragment);
}
