/*
 * Application subclass that starts ACRA crash reporting before any activity runs; the annotation
 * selects dialog mode, so a crash shows a prompt built from the acra_dialog string resources.
 */
package jp.pelmenia.mazekuro;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
    formKey = "",
    mode = ReportingInteractionMode.DIALOG, 
    resDialogCommentPrompt = R.string.acra_dialog_comment_prompt, 
    resDialogText = R.string.acra_dialog_text, 
    resDialogTitle = R.string.acra_dialog_title,
    mailTo = "support@mail.example" 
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
