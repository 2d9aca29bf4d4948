/*
 * An empty Fragment with no view of its own.
 */
package com.app.xs;

import androidx.fragment.app.Fragment;

public class SettingFragment extends Fragment {}
