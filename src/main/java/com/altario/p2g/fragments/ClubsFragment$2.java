package com.altario.p2g.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.altario.CircularData.p2g.data.ClubGroupElement;

/**
 * The Boolean options of a group act as radio buttons: the tapped one is selected, the others are
 * cleared, and each element's hint ("True"/"False") is the value sent.
 */
class ClubsFragment$2 implements View.OnClickListener
{
	final ClubsFragment fragment;
	final CheckBox radioButton;
	final LinearLayout radioButtonsContainer;

	@Override
	public void onClick(View view)
	{
		for(int i = 0; i < radioButtonsContainer.getChildCount(); i++)
		{
			View child = radioButtonsContainer.getChildAt(i);
			if(child instanceof CheckBox)
			{
				boolean selected = child == radioButton;
				((CheckBox) child).setChecked(selected);
				((ClubGroupElement) child.getTag()).setHint(selected ? "True" : "False");
			}
		}
	}

	ClubsFragment$2(ClubsFragment fragment, CheckBox radioButton, LinearLayout radioButtonsContainer)
	{
		this.fragment = fragment;
		this.radioButton = radioButton;
		this.radioButtonsContainer = radioButtonsContainer;
	}
}
