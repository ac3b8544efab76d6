/*
 * Shows one section of a card page, chosen by an integer index. newInstance stores the index in
 * the arguments bundle, and onCreate reads it into showFragment. onViewCreated then binds the
 * layout's views and makes the matching section visible. Index 1 also sets the plan image. Any
 * index outside 1 to 5 leaves every section as the layout inflates it.
 */
package com.fenritec.user.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenritec.user.R;

public class PlusCardFragment extends BaseFragment {

    /**
     * Index of the section to show, 1 to 5. Bundle.getInt returns 0 when the key is absent, and 0
     * matches no case in showFeatureSection.
     */
    int showFragment;
    private RelativeLayout welcomeLayout, plusFeatures1Layout, plusFeatures2Layout,
            regularFeatures1Layout, otherFeaturesLayout;
    private ImageView planImage;

    /**
     * Must run before showFeatureSection, which dereferences each of these fields.
     */
    private void bindViews(View view) {
        welcomeLayout = (RelativeLayout)view.findViewById(R.id.layout_welcome);
        planImage = (ImageView) view.findViewById(R.id.img_plan);
        plusFeatures1Layout = (RelativeLayout)view.findViewById(R.id.layout_plus_features_1);
        plusFeatures2Layout = (RelativeLayout)view.findViewById(R.id.layout_plus_features_2);
        regularFeatures1Layout = (RelativeLayout)view.findViewById(R.id.layout_regular_features_1);
        otherFeaturesLayout = (RelativeLayout)view.findViewById(R.id.layout_other_features);

    }

    /**
     * The index is kept in the arguments bundle and read back in onCreate.
     */
    public static PlusCardFragment newInstance(int fragmentIndex) {
        Bundle bundle = new Bundle();
        PlusCardFragment fragment = new PlusCardFragment();
        bundle.putInt("show_fragment", fragmentIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance or given
        // arguments some other way.
        showFragment = getArguments().getInt("show_fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sminqpluscard_container, containerGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        // Runs after bindViews, so the layouts it toggles are already bound.
        showFeatureSection();
    }

    private void showFeatureSection() {
        // There is no default branch. For example, index 3 makes only plusFeatures2Layout visible
        // and leaves the other sections untouched.
        switch (showFragment) {
            case 1:
                planImage.setImageResource(R.drawable.ic_plus_white_border);
                welcomeLayout.setVisibility(View.VISIBLE);
                break;

            case 2:
                plusFeatures1Layout.setVisibility(View.VISIBLE);
                break;

            case 3:
                plusFeatures2Layout.setVisibility(View.VISIBLE);
                break;

            case 4:
                regularFeatures1Layout.setVisibility(View.VISIBLE);
                break;

            case 5:
                otherFeaturesLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
}
