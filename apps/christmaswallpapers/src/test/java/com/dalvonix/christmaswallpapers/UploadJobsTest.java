package com.dalvonix.christmaswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class UploadJobsTest extends AppTestBase {
	UploadActivity upload;

	@Before
	public void openUploadScreen() {
		upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
	}

	/** Answers the image picker the screen opened with a w x h picture. */
	void pick(int w, int h) throws IOException {
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		File f = File.createTempFile("pick", ".png", app.getCacheDir());
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Opens the tags dialog once the server's tags arrived, taps the given rows and confirms. */
	void chooseTags(int... rows) {
		StandIns.waitFor("tags", () -> upload.tagsAdapter != null);
		upload.findViewById(R.id.upload_tags).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int row : rows)
			shadowOf(dialog).clickOnItem(row);
		press(dialog, DialogInterface.BUTTON_NEGATIVE); // alert_ok
	}

	void uploadAs(String email) {
		((EditText) upload.findViewById(R.id.email)).setText(email);
		upload.findViewById(R.id.upload_pic).performClick();
	}

	@Test
	public void pictureSizeRule() throws IOException {
		// refused when both sides are small or the shape is not 4:3, 1.2 or 1.1241218
		int[][] refused = { { 600, 400 }, { 1000, 768 }, { 640, 600 } };
		for (int[] size : refused) {
			pick(size[0], size[1]);
			assertTrue(size[0] + "x" + size[1], dialogShows(app.getString(R.string.pic_size_error)));
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // alert_ok: pick again
		}
		int[][] accepted = { { 1024, 768 }, { 600, 500 } };
		for (int[] size : accepted) {
			pick(size[0], size[1]);
			assertEquals(size[0], ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.img1)).getDrawable()).getBitmap().getWidth());
			upload.findViewById(R.id.dirctory).performClick();
		}
		pick(300, 200);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // alert_cancel
		assertTrue(upload.isFinishing());
	}

	@Test
	public void aFileThatIsNoPictureAsksForAnother() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes to null, as on a device
		Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
		File f = File.createTempFile("pick", ".png", app.getCacheDir());
		Files.write(f.toPath(), "not a picture".getBytes("UTF-8"));
		shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertTrue(dialogShows(app.getString(R.string.pic_size_error)));
		assertNull(upload.bm);
	}

	@Test
	public void atMostThreeTagsAreChosen() {
		chooseTags(0, 1, 2, 3, 1, 3); // the 4th pick is refused; unticking Blue makes room for Clouds
		assertEquals(app.getString(R.string.tags_choose_more), ShadowToast.getTextOfLatestToast());
		assertEquals("Abstract,City,Clouds,", ((TextView) upload.findViewById(R.id.upload_tags)).getText().toString());
		assertEquals("abstract;city;clouds;", upload.tag_text);
	}

	@Test
	public void noTagsListIsBuiltBeforeTheTagsArrive() {
		// as a turned screen rebuilds the list it had open: at once, before its own tags can arrive
		UploadActivity turned = Robolectric.buildActivity(UploadActivity.class).create().get();
		assertNull(turned.onCreateDialog(2)); // SHOW_TAGS
	}

	@Test
	public void emailAndTagsAreRequired() throws IOException {
		pick(1024, 768);
		uploadAs("");
		assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
		uploadAs("me@example.com");
		assertEquals(app.getString(R.string.tags_error), ShadowToast.getTextOfLatestToast());
		chooseTags(0);
		uploadAs("me@example");
		assertEquals(app.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadPostsThePictureAndShowsTheReply() throws IOException {
		pick(1024, 768);
		chooseTags(0); // Abstract: the new picture joins no category and matches no other test's search
		ShadowToast.reset();
		assertEquals("https", StandIns.schemeOf("/uploadimg2.php", () -> { // the email and picture go out encrypted
			uploadAs("me@example.com");
			StandIns.waitFor("reply", () -> dialogShows("Thank you! Your picture has been received."));
		}));
		assertNull(ShadowToast.getTextOfLatestToast()); // no uploaderr
	}
}
