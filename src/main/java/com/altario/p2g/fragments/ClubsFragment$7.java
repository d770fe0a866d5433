package com.altario.p2g.fragments;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.util.ActivityUtil;

/**
 * Handles clicks on the website text in the SMS note.
 */
class ClubsFragment$7 extends ClickableSpan
{
  final ClubsFragment fragment;

  @Override
  public void onClick(View view)
  {
    String index = "ChainWebSiteLink";
    // The target URL is read from app settings on every click.
    String linkValue = ConfigurationManager.getInstance().getAppSetting(index);
    ActivityUtil.openUrlIfHandled((Context) fragment.getActivity(), linkValue);
  }

  ClubsFragment$7(ClubsFragment fragment)
  {
    super();
    this.fragment = fragment;
  }
}
