/*
 * Shows one page of the offer slider: a pair of images chosen by the page number that newInstance
 * puts in the arguments and onCreate reads back.
 */
package com.fenritec.user.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenritec.user.R;

public class OfferSlideFragment extends BaseFragment {

  private ImageView leftImage, rightImage;
  private int fragmentNumber;

  private void bindViews(View view) {
    leftImage = (ImageView) view.findViewById(R.id.img_left);
    rightImage = (ImageView) view.findViewById(R.id.img_right);
  }

  /**
   * Stored in the arguments Bundle under fragment_number, which onCreate reads back. A missing key
   * reads as 0, which shows the first pair.
   */
  public static OfferSlideFragment newInstance(int fragmentNo) {
    Bundle arguments = new Bundle();
    arguments.putInt("fragment_number", fragmentNo);
    OfferSlideFragment fragment = new OfferSlideFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fragmentNumber = getArguments().getInt("fragment_number");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_viewpager_offer_v2, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
    setImages();
  }

  private void setImages() {
    // Only pages 0 and 1 set images. For any other number, both images stay as the layout defines
    // them.
    switch (fragmentNumber) {
      case 0:
        leftImage.setImageResource(R.drawable.ic_txt_book);
        rightImage.setImageResource(R.drawable.ic_advancebooking);
        break;
      case 1:
        leftImage.setImageResource(R.drawable.ic_txt_live_updates);
        rightImage.setImageResource(R.drawable.ic_liveupdates);
        break;
    }
  }
}
