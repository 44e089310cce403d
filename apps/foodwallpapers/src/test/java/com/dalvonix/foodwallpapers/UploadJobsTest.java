/*
 * Robolectric tests of UploadActivity: picking a picture, the size rules, the tag dialog, email
 * and tag checks, and a full upload. The activity opens an ACTION_GET_CONTENT picker, and pick
 * answers the next such request with a freshly written JPEG of a given size. Because of this, pick
 * only works after the activity has issued a picker, either on start, after a refused picture's
 * negative button, or after the directory button. Tags come from a list filled asynchronously;
 * start waits for more than three entries because tests click index 3. chooseTags toggles items in
 * the dialog and closes it; the asserts show the choices take effect then.
 */
package com.dalvonix.foodwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.foodwallpapers.util.DalvonixTools;
import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadJobsTest extends JobsTestBase {

	private UploadActivity start() {
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// More than three entries are required because atMostThreeTagsAreTaken clicks indexes 0
		// through 3.
		StandIns.waitFor("tags", () -> u.tagsAdapter != null && u.tagsAdapter.getCount() > 3);
		return u;
	}

	/** Answers the app's open picker with a JPEG of this size. */
	private void pick(UploadActivity u, int w, int h) throws IOException {
		ShadowActivity.IntentForResult picker = shadowOf(u).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The file is named by its size, for example "640x480.jpg", so picking the same size twice
		// overwrites one file.
		File f = new File(app.getCacheDir(), w + "x" + h + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// receiveResult hands the file's Uri back as the picker's answer, which triggers the
		// activity's size check.
		shadowOf(u).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	private static void chooseTags(UploadActivity u, int... items) {
		u.findViewById(R.id.upload_tags).performClick();
		AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items) {
			// Each clickOnItem toggles that index; clicking an index already chosen removes it.
			shadowOf(tags).clickOnItem(i);
		}
		press(tags, AlertDialog.BUTTON_NEGATIVE);
	}

	private static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no dialog or the latest dialog has no message, so callers can
		// compare against a string directly.
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Only 4:3, 6:5 or 1.124 pictures of at least 640 wide or 480 high are taken. */
	@Test
	public void pictureRefusedForItsSize() throws IOException {
		UploadActivity u = start();
		// 600x400 is 3:2 and 1000x600 is 5:3, neither allowed ratio, so both raise pic_size_error;
		// pressing the negative button opens a new picker, which the next pick answers.
		pick(u, 600, 400);
		assertEquals(u.getString(R.string.pic_size_error), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		pick(u, 1000, 600);
		assertEquals(u.getString(R.string.pic_size_error), latestMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// 800x600 is 4:3 and at least 640 wide, so it is accepted and shown in img1.
		pick(u, 800, 600);
		assertNotNull(((ImageView) u.findViewById(R.id.img1)).getDrawable());

		// The directory button opens the picker again; 700x500 is 7:5, so it is refused, and the
		// positive button of that dialog finishes the activity.
		u.findViewById(R.id.dirctory).performClick();
		pick(u, 700, 500);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(u.isFinishing());
	}

	@Test
	public void aFileThatIsNoPictureAsksForAnother() throws IOException {
		UploadActivity u = start();
		// Without this the decoder would accept the text bytes; with it, the non-image yields the
		// same pic_size_error as a wrong size.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // the decoder answers null for what is no image, as Android's does
		ShadowActivity.IntentForResult picker = shadowOf(u).getNextStartedActivityForResult();
		File f = new File(app.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("not a picture".getBytes("UTF-8"));
		}
		shadowOf(u).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(u.getString(R.string.pic_size_error), latestMessage());
	}

	@Test
	public void atMostThreeTagsAreTaken() {
		UploadActivity u = start();
		// The fourth choice is refused with tags_choose_more; tag_text keeps lowercase keys ending
		// in ';' while the label shows titles ending in ','.
		chooseTags(u, 0, 1, 2, 3);
		assertEquals(u.getString(R.string.tags_choose_more), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("abstract;blue;city;", u.tag_text);
		assertEquals("Abstract,Blue,City,", ((TextView) u.findViewById(R.id.upload_tags)).getText().toString());

		// Choosing index 1 again toggles "blue" off, leaving the other two in order.
		chooseTags(u, 1);
		assertEquals("abstract;city;", u.tag_text);
	}

	@Test
	public void noTagsListIsBuiltBeforeTheTagsArrive() {
		// as a turned screen rebuilds the list it had open: at once, before its own tags can arrive
		UploadActivity turned = Robolectric.buildActivity(UploadActivity.class).create().get();
		assertNull(turned.onCreateDialog(2)); // SHOW_TAGS
	}

	@Test
	public void emailAndTagsAreRequired() throws IOException {
		UploadActivity u = start();
		// 640x480 is 4:3 and exactly at the minimum width, so the picture is accepted and only
		// email and tags remain to check.
		pick(u, 640, 480);
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.email_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		u.email.setText("cook@food.example");
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.tags_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		chooseTags(u, 0);
		// "cook@food" has no dot after the '@' and is refused even though a tag is now chosen; the
		// toast is reset first so the assert cannot match the earlier email_error.
		u.email.setText("cook@food");
		org.robolectric.shadows.ShadowToast.reset();
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.email_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// No further picker or upload request was started for a result.
		assertNull(shadowOf(u).getNextStartedActivityForResult());
	}

	@Test
	public void uploadPostsThePictureAndShowsTheReply() throws IOException {
		WallpapersBoxActivity a = launch();
		// Menu item 5 first asks with the upload_title dialog; only its positive button starts
		// UploadActivity.
		a.onOptionsItemSelected(new RoboMenuItem(5));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upload_title), shadowOf(ask).getTitle().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), i.getComponent().getClassName());

		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, i).setup().get();
		StandIns.waitFor("tags", () -> u.tagsAdapter != null);
		pick(u, 640, 480);
		chooseTags(u, 0, 1);
		u.email.setText("cook@food.example");
		u.upload_desc.setText("Lunch plate");
		assertEquals("https", StandIns.schemeOf("/uploadimg2.php", () -> { // the email and picture go out encrypted
			u.findViewById(R.id.upload_pic).performClick();
			StandIns.waitFor("reply", () -> "Thank you! Your picture has been received.".equals(latestMessage()));
		}));
		// The sent email is recorded as the first entry of DalvonixTools.upload_users.
		assertEquals("cook@food.example", DalvonixTools.upload_users[0]);
	}
}
