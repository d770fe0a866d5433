/*
 * Builds a scrollable form from UserManager's club list, with one checkbox per club and, for each
 * of its groups, text fields, date fields and checkbox options. Every listener writes the user's
 * input straight back into the Club and ClubGroupElement objects (enrollment status, hint), so
 * those objects hold the form's state. save validates them, finding each field's EditText by its
 * element tag, then shows a progress dialog and calls UserManager.putClubs with this fragment as
 * delegate. The result returns through onClubsSaved or onClubsPutError, which reach the host
 * activity through the navigation callback that onAttach requires.
 */
package com.altario.p2g.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.CircularData.p2g.data.Club;
import com.altario.CircularData.p2g.data.ClubGroup;
import com.altario.CircularData.p2g.data.ClubGroupElement;
import com.altario.CircularData.s2g.data.ErrorMessage;
import com.altario.p2g.business.UserManager;
import com.altario.p2g.business.callbacks.ClubsPutDelegate;
import com.altario.p2g.fragments.dialogs.DatePickerFragment;
import com.altario.util.ActivityUtil;
import com.altario.util.DataUtils;
import com.altario.util.TintUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Display list of Clubs
 */
public class ClubsFragment extends Fragment implements ClubsPutDelegate
{
	/**
	 * Set in onAttach and used only after a put completes.
	 */
	private ClubsFragment$ClubsNavigationCallback navigationCallback;
	/**
	 * Root view; validateFields searches it with findViewWithTag to find the EditText bound to an
	 * element.
	 */
	private ScrollView scrollView;
	/**
	 * Raw list of Club objects stored by showClubs; validateFields iterates it, so showClubs must
	 * have run first.
	 */
	private List clubs;
	/**
	 * Receives one view per club, then the footer with the save button.
	 */
	private LinearLayout containerLayout;
	/**
	 * Cleared at the start of each validateFields run; every failing check sets it through
	 * markErrorField.
	 */
	private EditText firstErrorField;

	/*
	 * Store only the first field with an error to focus on it when validation ends
	 */
	private void markErrorField(EditText errorField)
	{
		if(firstErrorField == null)
			firstErrorField = errorField;
	}

	/**
	 * Print the SMS Information in the given container
	 *
	 * @param elementsContainer The container which will show the information
	 */
	private void addSmsInformation(LinearLayout elementsContainer)
	{
		// Add separator
		elementsContainer.addView(getActivity().getLayoutInflater().inflate(R.layout.common_club_separator, elementsContainer, false));
		// Format text in HTML and add Link
		String chainWebsiteText = getString(R.string.clubs_chainWebsite_text);
		// The website text is inserted into the formatted message first, so the span below can be
		// placed by searching the rendered text.
		SpannableString sms = new SpannableString(Html.fromHtml(getString(R.string.clubs_smsInformation, chainWebsiteText)));
		ClickableSpan clickableSpan = new WebsiteLinkSpan(this);
		// The span covers the first occurrence of the website text, e.g. text of length 8 found at
		// index 20 gets a span from 20 to 28.
		int startLinkIndex = sms.toString().indexOf(chainWebsiteText);
		sms.setSpan(clickableSpan, startLinkIndex, startLinkIndex + chainWebsiteText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Add TextView
		TextView smsInformation = (TextView) getActivity().getLayoutInflater().inflate(R.layout.common_club_sms_info, elementsContainer, false);
		smsInformation.setText(sms);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
		smsInformation.setMovementMethod(LinkMovementMethod.getInstance());
		elementsContainer.addView(smsInformation);
	}

	public static ClubsFragment newInstance()
	{
		return new ClubsFragment();
	}

	/**
	 * Checks only clubs whose enrollment status is not 0, element by element, and returns false if
	 * any check fails. It sets an error on each failing field and focuses the first one. Elements
	 * of type 2 run three checks, in order, and show the first that fails. Elements of type 3 fail
	 * only when blank. Other types are not checked.
	 */
	public boolean validateFields()
	{
		// Reset so a field marked in an earlier run cannot take focus in this one.
		firstErrorField = null;
		boolean success = true;

		// Iterate to club groups
		for(Object clubObj : clubs)
		{
			Club club = (Club) clubObj;
			// If the club is checked then validate it
			if(club.getEnrollmentStatus() != 0)
				// Iterate the club groups
				for(Object clubGroupObj : club.getElements())
				{
					ClubGroup clubGroup = (ClubGroup) clubGroupObj;
					// Iterate the clubGroups elements
					for(Object clubGroupElementObj : clubGroup.getElements())
					{
						// Validate fields
						final ClubGroupElement element = (ClubGroupElement) clubGroupElementObj;
						switch(element.getTypeId())
						{
							// Example: placeholder "\d{5}" with hint "1234" fails the match, so
							// the field shows the element's default value as its error.
							case 2:
								// The placeholder is a regex that the whole hint must match,
								// because String.matches anchors at both ends. The hint holds the
								// current field text, which GroupFieldTextWatcher keeps in sync.
								if(!DataUtils.isBlank(element.getPlaceholder()) && !element.getHint().matches(element.getPlaceholder()))
								{
									// findViewWithTag matches this element because showClubs
									// tagged the EditText with it.
									EditText currentEditText = (EditText) scrollView.findViewWithTag(element);
									currentEditText.setError(element.getDefaultValue());
									markErrorField(currentEditText);
									success = false;
								}
								else if(element.isVisible() && DataUtils.isBlank(element.getHint()))
								{
									EditText currentEditText = (EditText) scrollView.findViewWithTag(element);
									currentEditText.setError(getString(R.string.clubs_field_required_error));
									markErrorField(currentEditText);
									success = false;
								}
								else if(!DataUtils.isBlank(element.getFormat()))
								{
									EditText currentEditText = (EditText) scrollView.findViewWithTag(element);
									currentEditText.setError(element.getFormat());
									element.setFormat(null);
									markErrorField(currentEditText);
									success = false;
								}
								break;
							// Date fields carry no visibility check; a blank hint, meaning no date
							// has been picked, always fails.
							case 3:
								if(DataUtils.isBlank(element.getHint()))
								{
									EditText currentEditText = (EditText) scrollView.findViewWithTag(element);
									currentEditText.setError(element.getDefaultValue());
									markErrorField(currentEditText);
									success = false;
								}
								break;
							default:
								break;
						}
					}
				}
		}
		// firstErrorField is non-null here, because every branch that clears success also calls
		// markErrorField.
		if(!success)
			firstErrorField.requestFocus();
		return success;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		scrollView = (ScrollView) inflater.inflate(R.layout.common_clubs_container, container, false);
		containerLayout = (LinearLayout) scrollView.findViewById(R.id.preferences_screen_clubs_container);
		// showClubs runs while getView() is still null, which is what makes it add the footer on
		// this first build.
		showClubs(UserManager.getInstance().getClubList());
		return scrollView;
	}

	@Override
	public void onClubsSaved()
	{
		navigationCallback.navigateBack();
	}

	@Override
	public void onClubsPutError(Object object, ErrorMessage errorMessage)
	{
		// With code 400, a Throwable's message goes to the host activity. Any other object closes
		// the progress dialog and runs validation again, so any format messages now on the
		// elements appear on their fields. Other codes show the generic connection error.
		if(errorMessage.getCode() == 400)
		{
			if(object instanceof Throwable)
			{
				Throwable throwable = (Throwable) object;
				String customErrorMessage = throwable.getMessage();
				navigationCallback.showMessage(customErrorMessage);
			}
			else
			{
				ActivityUtil.dismissDialog(getActivity());
				validateFields();
			}
		}
		else
			navigationCallback.showMessage(getString(R.string.clubs_put_connection_error));
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast below depends on this check; attaching to any other activity fails at once.
		if(!(activity instanceof ClubsFragment$ClubsNavigationCallback))
			throw new IllegalStateException("Must be attached to an Activity that implements ClubsNavigationCallback");
		navigationCallback = (ClubsFragment$ClubsNavigationCallback) activity;
	}

	/**
	 * Fills containerLayout with one view per club. The checkbox reflects the enrollment status: 1
	 * checked, 0 unchecked with groups hidden, 2 checked but hidden. Each element becomes a text
	 * field, a date field or a checkbox option.
	 */
	public void showClubs(List clubList)
	{
		scrollView.setVisibility(View.VISIBLE);
		clubs = clubList;
		// Closes any progress dialog left open by the caller before the views are built.
		ActivityUtil.dismissDialog(getActivity());
		for(Object clubObj : clubList)
		{
			final Club club = (Club) clubObj;
			final View clubView = getActivity().getLayoutInflater().inflate(R.layout.common_club, null);
			final LinearLayout groupContainer = (LinearLayout) clubView.findViewById(R.id.club_group_container);
			TextView clubCardNumberTextView = (TextView) clubView.findViewById(R.id.register_clubCardNumber_textView);
			TextView clubDescription = (TextView) clubView.findViewById(R.id.club_info);
			final CheckBox clubCheckbox = (CheckBox) clubView.findViewById(R.id.register_clubCardNumber_checkbox);
			// The same tint list is used for the club checkboxes and the option checkboxes below.
			final ColorStateList selector = getResources().getColorStateList(R.color.checkmark_statelist);
			clubCheckbox.setCompoundDrawablesWithIntrinsicBounds(TintUtils.tintWithStateList(clubCheckbox.getCompoundDrawables()[0], selector,
					PorterDuff.Mode.SRC_IN), null, null, null);
			clubDescription.setText(club.getDescription());
			clubCardNumberTextView.setText(club.getName());
			switch(club.getEnrollmentStatus())
			{
				case 1:
					clubCheckbox.setChecked(true);
					clubCheckbox.setVisibility(View.VISIBLE);
					break;
				case 0:
					clubCheckbox.setChecked(false);
					clubCheckbox.setVisibility(View.VISIBLE);
					// Groups of a club that is not enrolled start hidden;
					// EnrollmentCheckedListener shows them when the box is checked.
					groupContainer.setVisibility(View.GONE);
					break;
				case 2:
					clubCheckbox.setChecked(true);
					// The box stays checked, so the club counts as enrolled, but the user cannot
					// change it.
					clubCheckbox.setVisibility(View.GONE);
					// Set margin to compensate the removed checkbox
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) clubCardNumberTextView.getLayoutParams();
					marginParams.leftMargin = (int) getResources().getDimension(R.dimen.register_layout_marginLeft);
					clubCardNumberTextView.setLayoutParams(marginParams);
					break;
			}
			// The listener is attached after setChecked, so setting the initial state does not
			// write a status back into the club.
			clubCheckbox.setOnCheckedChangeListener(new EnrollmentCheckedListener(this, club, groupContainer));

			// Iterate the club groups
			for(Object currentClubGroupObj : club.getElements())
			{
				final ClubGroup clubGroup = (ClubGroup) currentClubGroupObj;
				// Inflate the group container
				View view = getActivity().getLayoutInflater().inflate(R.layout.common_club_group, null);
				final LinearLayout elementsContainer = (LinearLayout) view.findViewById(R.id.club_group_elements_container);
				TextView groupName = (TextView) view.findViewById(R.id.club_group_name);
				final LinearLayout radioButtonsContainer = (LinearLayout) view.findViewById(R.id.club_radio_buttons_container);

				// Set Group Name
				if(DataUtils.isBlank(clubGroup.getCode()))
					groupName.setVisibility(View.GONE);
				else
				{
					groupName.setText(clubGroup.getCode());
					// Add client to group name text when it's Mymixx
					if(club.getName().equals("MyMixx Program"))
						groupName.setText(clubGroup.getCode() + getString(R.string.clubs_group_name_extra_text));
				}
				// Iterate the clubGroups elements
				for(Object clubGroupElementObj : clubGroup.getElements())
				{
					// Only text and date elements set this flag; options go into the option
					// container instead, taking the separator inflated here with them.
					boolean showElement = false;
					final ClubGroupElement element = (ClubGroupElement) clubGroupElementObj;
					// Inflate the segmentedText view
					View clubGroupView = getActivity().getLayoutInflater().inflate(R.layout.common_club_edit_text, null);
					final EditText clubGroupEditText = (EditText) clubGroupView.findViewById(R.id.register_clubCardNumber_editText);
					View separator = getActivity().getLayoutInflater().inflate(R.layout.common_club_separator, null);

					// Set up the field according to its type
					switch(element.getTypeId())
					{
						case 2:
							// The tag is the only link validateFields has from an element back to
							// its EditText.
							clubGroupEditText.setTag(element);
							// A blank hint shows the bold key as a placeholder; otherwise the
							// stored value is set as text. The watcher is added after this, so
							// this setText neither updates the hint nor sets an error.
							if(DataUtils.isBlank(element.getHint()))
								clubGroupEditText.setHint(Html.fromHtml("<b>" + element.getKey() + "</b>"));
							else
								clubGroupEditText.setText(element.getHint());
							clubGroupEditText.addTextChangedListener(new GroupFieldTextWatcher(this, element, clubGroupEditText));
							showElement = true;
							break;
						case 3:
							clubGroupEditText.setTag(element);
							clubGroupEditText.setHint(element.getLabel());
							// One calendar per date field is shared by both listeners, so the
							// picker reopens at the last picked date.
							final GregorianCalendar calendar = new GregorianCalendar();
							// Focus opens the picker on the first tap; the click listener covers
							// taps while the field already has focus.
							clubGroupEditText.setOnFocusChangeListener(new DateFieldFocusListener(this, element, calendar, clubGroupEditText));
							clubGroupEditText.setOnClickListener(new DateFieldClickListener(this, element, calendar, clubGroupEditText));
							showElement = true;
							break;
						case 4:
							// The option container shows only for groups that contain at least one
							// option element.
							radioButtonsContainer.setVisibility(View.VISIBLE);
							final CheckBox radioButton = (CheckBox) getActivity().getLayoutInflater().inflate(R.layout.common_custom_radio_button, null);
							radioButton.setCompoundDrawablesWithIntrinsicBounds(TintUtils.tintWithStateList(radioButton.getCompoundDrawables()[0],
									selector, PorterDuff.Mode.SRC_IN), null, null, null);
							radioButton.setText(element.getLabel());
							radioButton.setTag(element);
							radioButton.setOnClickListener(new RadioOptionClickListener(this, radioButton, radioButtonsContainer));
							radioButtonsContainer.addView(separator);
							radioButtonsContainer.addView(radioButton);
							// Any case of "True" in the stored hint starts the option checked;
							// setChecked does not run the click listener.
							if(element.getHint().equalsIgnoreCase("True"))
								radioButton.setChecked(true);
							// The information goes into the group's field container at the point
							// where this option is reached, after any fields added before it.
							if(element.getLabel().equals("By Text Message (SMS)"))
								addSmsInformation(elementsContainer);
							break;
						default:
							break;
					}

					// Add element view to container
					if(showElement)
					{
						elementsContainer.addView(separator);
						elementsContainer.addView(clubGroupView);
					}
				}
				groupContainer.addView(view);
			}
			containerLayout.addView(clubView);
		}
		// getView() is null only until onCreateView returns, so the footer is added once, on the
		// first build; later calls skip it.
		if(getView() == null)
		{
			View footerView = getLayoutInflater(null).inflate(R.layout.clubs_footer, containerLayout, false);
			footerView.findViewById(R.id.preferences_screen_save).setOnClickListener(new SaveClickListener(this));
			containerLayout.addView(footerView);
		}
		ActivityUtil.dismissDialog(getActivity());
	}

	/**
	 * Nothing is sent while any field fails. The progress dialog stays open until a delegate
	 * callback handles the result.
	 */
	public void save()
	{
		if(validateFields())
		{
			ActivityUtil.showProgressDialog(getActivity());
			UserManager.getInstance().putClubs(this);
		}
	}

	/**
	 * Enrolls or leaves the club with its checkbox; the group fields show only while enrolled.
	 */
	private static class EnrollmentCheckedListener implements CompoundButton.OnCheckedChangeListener
	{
		final ClubsFragment fragment;
		final Club club;
		final LinearLayout groupContainer;

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			// Unchecking sets status 0, so validateFields skips the club and its blank fields no
			// longer fail.
			club.setEnrollmentStatus(isChecked ? 1 : 0);
			groupContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}

		EnrollmentCheckedListener(ClubsFragment fragment, Club club, LinearLayout groupContainer)
		{
			this.fragment = fragment;
			this.club = club;
			this.groupContainer = groupContainer;
		}
	}

	/**
	 * The Boolean options of a group act as radio buttons: the tapped one is selected, the others are
	 * cleared, and each element's hint ("True"/"False") is the value sent.
	 */
	private static class RadioOptionClickListener implements View.OnClickListener
	{
		final ClubsFragment fragment;
		final CheckBox radioButton;
		final LinearLayout radioButtonsContainer;

		@Override
		public void onClick(View view)
		{
			// Separators are also children of the container; the instanceof check skips them.
			for(int i = 0; i < radioButtonsContainer.getChildCount(); i++)
			{
				View child = radioButtonsContainer.getChildAt(i);
				if(child instanceof CheckBox)
				{
					// Example: with three options, tapping the second sets the hints to False,
					// True, False. A CheckBox toggles itself before onClick runs, so tapping the
					// selected option leaves it selected.
					boolean selected = child == radioButton;
					((CheckBox) child).setChecked(selected);
					((ClubGroupElement) child.getTag()).setHint(selected ? "True" : "False");
				}
			}
		}

		RadioOptionClickListener(ClubsFragment fragment, CheckBox radioButton, LinearLayout radioButtonsContainer)
		{
			this.fragment = fragment;
			this.radioButton = radioButton;
			this.radioButtonsContainer = radioButtonsContainer;
		}
	}

	private static class GroupFieldTextWatcher implements TextWatcher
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
			// Mirrors every edit into the hint, which validateFields reads as the field's current
			// value.
			element.setHint(sequence.toString());
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
			// Repeats the first two checks of validateFields as the user types; the format check
			// is not repeated, and passing both checks clears any error.
			if(!DataUtils.isBlank(element.getPlaceholder()) && !editable.toString().matches(element.getPlaceholder()))
				clubGroupEditText.setError(element.getDefaultValue());
			else
			if(element.isVisible() && DataUtils.isBlank(editable.toString()))
				clubGroupEditText.setError(fragment.getString(R.string.clubs_field_required_error));
			else
				clubGroupEditText.setError(null);
		}

		GroupFieldTextWatcher(ClubsFragment fragment, ClubGroupElement element, EditText editText)
		{
			this.fragment = fragment;
			this.element = element;
			clubGroupEditText = editText;
		}
	}

	private static class DateFieldFocusListener
		implements android.view.View.OnFocusChangeListener
	{
		final ClubsFragment fragment;
		final ClubGroupElement element;
		final Calendar calendar;
		final EditText clubGroupEditText;

		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			// Losing focus does nothing; the picker opens only when focus is gained.
			if(hasFocus)
			{
				FragmentManager fragmentManager = fragment.getFragmentManager();
				DatePickerFragment datePickerFragment = new DatePickerFragment();
				android.os.Bundle bundle = new Bundle();
				// The element's height and width are passed as the picker's ceiling and floor
				// limit arguments.
				bundle.putInt("CeilingLimit", element.getHeight());
				bundle.putInt("FloorLimit", element.getWidth());
				datePickerFragment.setArguments(bundle);
				// The calendar is shared with DateFieldClickListener, so both open at the same date.
				datePickerFragment.setInitialDate(calendar);
				datePickerFragment.setDateSetListener(new DateSetListener(this));
				// Uses the same tag as DateFieldClickListener.
				datePickerFragment.show(fragmentManager, "date_picker_fragment");
			}
		}

		DateFieldFocusListener(ClubsFragment fragment, ClubGroupElement element, Calendar calendar, EditText editText)
		{
			this.fragment = fragment;
			this.element = element;
			this.calendar = calendar;
			clubGroupEditText = editText;
		}

		/**
		 * Writes the picked date into the shared calendar, the field and the element's hint (the value sent).
		 */
		private static class DateSetListener implements DatePickerDialog.OnDateSetListener
		{
			final DateFieldFocusListener listener;

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				// The month is zero-based, as in DatePicker and Calendar, so month 0 with day 5
				// formats as "-01-05" in the date string.
				listener.calendar.set(year, month, day);
				String date = new SimpleDateFormat("yyyy-MM-dd").format(listener.calendar.getTime());
				// The hint is what validateFields checks. The text is for display only; date
				// fields have no text watcher, so setting it updates nothing else.
				listener.element.setHint(date);
				listener.clubGroupEditText.setText(date);
			}

			DateSetListener(DateFieldFocusListener listener)
			{
				this.listener = listener;
			}
		}
	}

	/**
	 * Same picker set-up as DateFieldFocusListener, run on click, for taps on a field that already has focus.
	 * Any change to the limits or keys must be made in both classes.
	 */
	private static class DateFieldClickListener
		implements android.view.View.OnClickListener
	{
		final ClubsFragment fragment;
		final ClubGroupElement element;
		final Calendar calendar;
		final EditText clubGroupEditText;

		@Override
		public void onClick(View view)
		{
			FragmentManager fragmentManager = fragment.getFragmentManager();
			DatePickerFragment datePickerFragment = new DatePickerFragment();
			android.os.Bundle bundle = new Bundle();
			bundle.putInt("CeilingLimit", element.getHeight());
			bundle.putInt("FloorLimit", element.getWidth());
			datePickerFragment.setArguments(bundle);
			datePickerFragment.setInitialDate(calendar);
			datePickerFragment.setDateSetListener(new DateSetListener(this));
			// The same tag as DateFieldFocusListener.
			datePickerFragment.show(fragmentManager, "date_picker_fragment");
		}

		DateFieldClickListener(ClubsFragment fragment, ClubGroupElement element, Calendar calendar, EditText editText)
		{
			this.fragment = fragment;
			this.element = element;
			this.calendar = calendar;
			clubGroupEditText = editText;
		}

		/**
		 * Writes the picked date into the shared calendar, the field and the element's hint (the value sent).
		 */
		private static class DateSetListener implements DatePickerDialog.OnDateSetListener
		{
			final DateFieldClickListener listener;

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				// Same writes as DateFieldFocusListener's DateSetListener, so either path leaves
				// the calendar, hint and text in the same state.
				listener.calendar.set(year, month, day);
				String date = new SimpleDateFormat("yyyy-MM-dd").format(listener.calendar.getTime());
				listener.element.setHint(date);
				listener.clubGroupEditText.setText(date);
			}

			DateSetListener(DateFieldClickListener listener)
			{
				this.listener = listener;
			}
		}
	}

	/**
	 * The footer's save button.
	 */
	private static class SaveClickListener implements View.OnClickListener
	{
		final ClubsFragment fragment;

		@Override
		public void onClick(View view)
		{
			// Runs validation and, only if it passes, the put.
			fragment.save();
		}

		SaveClickListener(ClubsFragment fragment)
		{
			this.fragment = fragment;
		}
	}

	private static class WebsiteLinkSpan extends ClickableSpan
	{
		final ClubsFragment fragment;

		@Override
		public void onClick(View view)
		{
			String index = "ChainWebSiteLink";
			// The link target is read from the app settings under this key when the link is
			// tapped, not when the text is built.
			String linkValue = ConfigurationManager.getInstance().getAppSetting(index);
			ActivityUtil.openUrlIfHandled((Context) fragment.getActivity(), linkValue);
		}

		WebsiteLinkSpan(ClubsFragment fragment)
		{
			super();
			this.fragment = fragment;
		}
	}
}
