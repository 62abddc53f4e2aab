/*
 * Starts Mazekuro with a MAIN and LAUNCHER intent through create, start, resume and visible, then
 * prints its title and class. It then walks the content view tree depth first, one line per view.
 * Each line has the view's class name, its resource entry name if it has an id, and its
 * visibility, indented two spaces per level.
 */
package jp.pelmenia.mazekuro;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does, in Robolectric, and prints what the screen holds.
 * Not a test: run it with {@code mvn -q test -Dtest=MazekuroLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class MazekuroLauncher {

	@Test
	public void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), Mazekuro.class.getName());
		Mazekuro activity = Robolectric.buildActivity(Mazekuro.class, intent)
				.create().start().resume().visible().get();
		System.out.println("Launched " + activity.getTitle() + " (" + activity.getClass().getName() + ")");
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// Views with NO_ID get no name, since getResourceEntryName needs a real resource id.
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		// Any value other than VISIBLE or GONE prints as INVISIBLE.
		String visibility = view.getVisibility() == View.VISIBLE ? "VISIBLE"
				: view.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + visibility);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
