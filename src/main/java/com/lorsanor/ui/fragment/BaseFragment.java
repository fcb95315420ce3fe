/*
 * Empty common base for the app's fragments, extending the support-library Fragment.
 */
package com.lorsanor.ui.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
