package com.valdelix.input;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs one PROCESS_TEXT activity for {@link UniTextSelectionUI#processText} and hands its text, or
 * {@code null} when it was cancelled, failed or not found, to
 * {@link UniTextSelectionUI#finishTextProcessing}.
 */
public final class UniTextProcessTextActivity extends Activity
{
    static final String EXTRA_REQUEST = "com.valdelix.input.PROCESS_TEXT_REQUEST";
    static final String EXTRA_TARGET = "com.valdelix.input.PROCESS_TEXT_TARGET";

    private int request;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        request = getIntent().getIntExtra(EXTRA_REQUEST, 0);
        // A recreated activity is still waiting for the result of the first start.
        if (savedInstanceState != null)
            return;
        try
        {
            startActivityForResult((Intent) getIntent().getParcelableExtra(EXTRA_TARGET), 0);
        }
        catch (final ActivityNotFoundException | SecurityException e)
        {
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        finishWith(resultCode == RESULT_OK && data != null
                ? data.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) : null);
    }

    private void finishWith(final CharSequence text)
    {
        UniTextSelectionUI.finishTextProcessing(request, text);
        finish();
    }
}
