/*
 * Binds AddTextItemFragment's three view fields and its click and editor-action handlers. Each
 * view is looked up by numeric id under the given source, cast to its field type, and given a
 * listener that forwards to a fragment method. reset clears the three fields again.
 */
package com.altario.p2g.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class AddTextItemFragment$$ViewInjector
  implements ButterKnife.Injector<AddTextItemFragment>
{
  public void inject(ButterKnife.Finder finder, final AddTextItemFragment fragment, Object source)
  {
    // The one looked-up view is both stored in mSpinnerButton and given the click listener, so the
    // field and the handler always refer to the same widget.
    Object view = finder.findRequiredView(source, 2131689876, "method 'onClickAddFreeItemFromSpinner'");
    fragment.mSpinnerButton = ((Button)finder.castView((View)view, 2131689876, "field 'mSpinnerButton'"));
    ((View)view).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        fragment.onClickAddFreeItemFromSpinner();
      }
    });
    view = finder.findRequiredView(source, 2131689874, "field 'mItemNameEditText' and method 'onEditorActionAddItem'");
    fragment.mItemNameEditText = ((EditText)finder.castView((View)view, 2131689874, "field 'mItemNameEditText'"));
    ((TextView)view).setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
      {
        // The fragment's boolean is returned unchanged, so the fragment decides whether the editor
        // action counts as consumed.
        return fragment.onEditorActionAddItem(textView, actionId, event);
      }
    });
    view = finder.findRequiredView(source, 2131689875, "field 'mSpeakItemNameButton' and method 'onClickSpeakFreeTextItemName'");
    fragment.mSpeakItemNameButton = ((Button)finder.castView((View)view, 2131689875, "field 'mSpeakItemNameButton'"));
    ((View)view).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        fragment.onClickSpeakFreeTextItemName();
      }
    });
    ((View)finder.findRequiredView(source, 2131689877, "method 'onClickAddToList'")).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // This view is bound only for its click handler and has no field, which is why reset has
        // nothing to clear for it.
        fragment.onClickAddToList(v);
      }
    });
  }
  
  /**
   * Only the field references are set to null; the listeners set in inject stay attached to the
   * views.
   */
  public void reset(AddTextItemFragment fragment)
  {
    fragment.mSpinnerButton = null;
    fragment.mItemNameEditText = null;
    fragment.mSpeakItemNameButton = null;
  }
}
