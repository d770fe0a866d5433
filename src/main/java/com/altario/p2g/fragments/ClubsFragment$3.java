package com.altario.p2g.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.util.DataUtils;

/**
 * Keeps the element's hint equal to the field text and re-checks the field after every edit. The
 * rules and their order match type 2 in validateFields.
 */
class ClubsFragment$3 implements TextWatcher
{
	final ClubsFragment fragment;
	final ClubGroupElement element;
	final EditText clubGroupEditText;

	@Override
	public void beforeTextChanged(CharSequence sequence, int i, int j, int k)
	{
	}

	@Override
	public void onTextChanged(CharSequence sequence, int i, int j, int k)
	{
		// validateFields reads the hint, so it must follow every edit.
		element.setHint(sequence.toString());
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// The placeholder must match the whole text. setError(null) clears an earlier error once
		// the text passes.
		if(!DataUtils.isBlank(element.getPlaceholder()) && !editable.toString().matches(element.getPlaceholder()))
			clubGroupEditText.setError(element.getDefaultValue());
		else
		if(element.isVisible() && DataUtils.isBlank(editable.toString()))
			clubGroupEditText.setError(fragment.getString(R.string.clubs_field_required_error));
		else
			clubGroupEditText.setError(null);
	}

	ClubsFragment$3(ClubsFragment fragment, ClubGroupElement element, EditText editText)
	{
		this.fragment = fragment;
		this.element = element;
		clubGroupEditText = editText;
	}
}
