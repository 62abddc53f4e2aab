package jp.pelmenia.mazekuro;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;

/**
 * ACRA reads this annotation when init runs, so the dialog strings and address come from here.
 */
@org.acra.a.a(
    j = "",
    r = ReportingInteractionMode.DIALOG, 
    s = R.string.acra_dialog_comment_prompt, 
    w = R.string.acra_dialog_text, 
    x = R.string.acra_dialog_title,
    p = "support@mail.example" 
    )
public class MazekuroApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ACRA.init(this);
    }
}
