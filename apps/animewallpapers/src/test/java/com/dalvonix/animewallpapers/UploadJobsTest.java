/*
 * Robolectric tests of the upload flow: the menu's licence prompt, picking a picture and the size
 * rule, the three-tag limit, email and tag checks, and the final post. openUpload waits until the
 * tags have loaded. pick answers the content picker with a JPEG of a chosen size, and chooseTags
 * ticks tags in the tag dialog. Both helpers idle afterwards so the screen's queued work runs
 * before the asserts.
 */
package com.dalvonix.animewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvonix.testsupport.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest extends AppTestBase {

	UploadActivity openUpload() {
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// Tags arrive later than setup, and the tag dialog can't be built until tagsAdapter
		// exists.
		StandIns.waitFor("tags", () -> u.tagsAdapter != null);
		return u;
	}

	/** Answers the picture picker with a JPEG of the given size. */
	void pick(UploadActivity u, int w, int h) throws IOException {
		Intent picker = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		File jpeg = new File(u.getCacheDir(), w + "x" + h + ".jpg");
		// ImageIO writes a real black RGB JPEG, so decoding sees the exact width and height.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(u).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		// The result is handled through queued work, so idling is needed before u.bm can be
		// checked.
		idle();
	}

	/** Checks the first n tags in the tag dialog, then presses OK. */
	AlertDialog chooseTags(UploadActivity u, int n) {
		u.findViewById(R.id.upload_tags).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < n; i++) {
			shadowOf(d).clickOnItem(i);
		}
		// The dialog's OK is its negative button.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void uploadMenuAsksThenOpensUploadScreen() {
		WallpapersBoxActivity a = launch();
		// Menu.FIRST + 4 is the upload entry. It asks for the licence first and opens
		// UploadActivity only after the positive button.
		shadowOf(a).clickMenuItem(Menu.FIRST + 4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.upload_title), shadowOf(d).getTitle().toString());
		assertEquals(a.getString(R.string.upload_licensed), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(UploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFileThatIsNoPictureIsRefused() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does: null for no picture
		UploadActivity u = openUpload();
		Intent picker = shadowOf(u).getNextStartedActivityForResult().intent;
		File f = new File(u.getCacheDir(), "notes.txt");
		java.nio.file.Files.write(f.toPath(), "not a picture".getBytes("UTF-8"));
		shadowOf(u).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		idle();
		// A file that doesn't decode leaves u.bm null and shows the same pic_size_error as a
		// picture of the wrong size.
		assertNull(u.bm);
		assertEquals(u.getString(R.string.pic_size_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pictureSizeRule() throws IOException {
		UploadActivity u = openUpload();
		// 320x240 is refused.
		pick(u, 320, 240);
		assertNull(u.bm);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(u.getString(R.string.pic_size_error), shadowOf(refused).getMessage().toString());
		// OK opens the picker again; a big picture of another shape is refused too.
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// 800x480 is refused as well, while 640x480 below is accepted.
		pick(u, 800, 480);
		assertNull(u.bm);
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		pick(u, 640, 480);
		assertNotNull(u.bm);
		// The dirctory button opens the picker again. A later 1200x1000 pick replaces the bitmap
		// at full width.
		u.findViewById(R.id.dirctory).performClick();
		pick(u, 1200, 1000);
		assertEquals(1200, u.bm.getWidth());
	}

	@Test
	public void noTagsListIsBuiltBeforeTheTagsArrive() {
		// as a turned screen rebuilds the list it had open: at once, before its own tags can arrive
		UploadActivity turned = Robolectric.buildActivity(UploadActivity.class).create().get();
		// With the tags not loaded yet, the tag dialog must come back null rather than a dialog
		// built on no list.
		assertNull(turned.onCreateDialog(2)); // SHOW_TAGS
	}

	@Test
	public void atMostThreeTags() {
		UploadActivity u = openUpload();
		// Ticking a fourth tag shows tags_choose_more, and only the first three are kept.
		chooseTags(u, 4);
		waitToast(u.getString(R.string.tags_choose_more));
		// tag_text keeps lower-case names, each ending in ";". The label shows capitalised names,
		// each ending in ",".
		assertEquals("abstract;blue;city;", u.tag_text);
		assertEquals("Abstract,Blue,City,", ((TextView) u.findViewById(R.id.upload_tags)).getText().toString());
	}

	@Test
	public void missingEmailOrTagsAreRefused() {
		UploadActivity u = openUpload();
		u.findViewById(R.id.upload_pic).performClick();
		// The email is checked before the tags, so an empty form reports email_error first.
		waitToast(u.getString(R.string.email_error));
		((EditText) u.findViewById(R.id.email)).setText("fan@example.com");
		u.findViewById(R.id.upload_pic).performClick();
		waitToast(u.getString(R.string.tags_error));
		chooseTags(u, 1);
		((EditText) u.findViewById(R.id.email)).setText("fan@example");
		// Clearing toasts means the earlier email_error toast can't satisfy the next wait. Only
		// the new one, caused by the bad domain, can.
		ShadowToast.reset();
		u.findViewById(R.id.upload_pic).performClick();
		waitToast(u.getString(R.string.email_error));
	}

	@Test
	public void postShowsServerReply() throws IOException {
		UploadActivity u = openUpload();
		pick(u, 640, 480);
		((EditText) u.findViewById(R.id.email)).setText("fan@example.com");
		((EditText) u.findViewById(R.id.upload_desc)).setText("Test upload");
		chooseTags(u, 2);
		assertEquals("https", StandIns.schemeOf("/uploadimg2.php", () -> { // the email and picture go out encrypted
			u.findViewById(R.id.upload_pic).performClick();
			// Success is the server's reply, shown as a dialog message that starts with "Thank
			// you".
			StandIns.waitFor("reply", () -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getMessage() != null
						&& shadowOf(d).getMessage().toString().startsWith("Thank you");
			});
		}));
	}
}
