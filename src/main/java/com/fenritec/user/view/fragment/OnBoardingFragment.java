/*
 * Shows one onboarding page with two fixed titles from resources, the two texts of the pair given
 * to newInstance, and an image. These values travel through the arguments Bundle and are read back
 * in onCreate, before the view exists. Unlike the other fragments here, it extends the support
 * Fragment directly rather than BaseFragment.
 */
package com.fenritec.user.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenritec.user.R;

public class OnBoardingFragment extends Fragment {

  private String firstText;
  private String secondText;
  private int imageResId;

  public static OnBoardingFragment newInstance(Pair<String, String> textPair,
      Integer imageResource) {
    OnBoardingFragment fragment = new OnBoardingFragment();

    Bundle arguments = new Bundle();
    // Both halves of the pair are stored as given. Null or empty halves are dealt with when the
    // view is filled.
    arguments.putString("pair1", textPair.first);
    arguments.putString("pair2", textPair.second);
    arguments.putInt("image", imageResource);
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    firstText = getArguments().getString("pair1");
    secondText = getArguments().getString("pair2");
    imageResId = getArguments().getInt("image");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    return inflater.inflate(R.layout.fragment_on_boarding_fragment_v2, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView textView1 = (TextView) view.findViewById(R.id.tv_text1);
    textView1.setText(R.string.on_boarding_title_1);
    TextView textView2 = (TextView) view.findViewById(R.id.tv_text2);
    textView2.setText(R.string.on_boarding_title_2);
    TextView textView3 = (TextView) view.findViewById(R.id.tv_text3);
    // When the text is null or empty, the view keeps whatever text the layout defines.
    if (firstText != null && !TextUtils.isEmpty(firstText)) {
      textView3.setText(firstText);
    }
    TextView textView4 = (TextView) view.findViewById(R.id.tv_text4);
    if (secondText != null && !TextUtils.isEmpty(secondText)) {
      textView4.setText(secondText);
    }
    ImageView imageView = (ImageView) view.findViewById(R.id.img_onboarding);
    // The image is set without any check, using the value from the arguments.
    imageView.setImageResource(imageResId);
  }
}
