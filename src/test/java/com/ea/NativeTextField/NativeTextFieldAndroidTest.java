/*
 * Runs NativeTextFieldAndroid and its EditTextAndroid under Robolectric with the native methods
 * shadowed. The engine's layout and enter-key codes become fixed numbers, and every callback into
 * the engine is recorded in NativeCalls. Each test starts from a fresh activity whose content is a
 * FrameLayout holding one focusable view, with the instance counter reset and Startup run. The
 * tests then build fields and check their views, how the engine codes are mapped and the exact
 * sequence of engine calls.
 */
package com.ea.NativeTextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ea.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeTextFieldAndroidTest.Engine.class, NativeTextFieldAndroidTest.FieldEngine.class})
public class NativeTextFieldAndroidTest {

    /** The engine's own codes for layouts (10..14) and enter key labels (20..25). */
    @Implements(NativeTextFieldAndroid.class)
    public static class Engine {
        @Implementation protected static void StartupNativeImpl() { NativeCalls.record("Startup"); }
        @Implementation protected static int NativeGetLayoutDefault() { return 10; }
        @Implementation protected static int NativeGetLayoutDigits() { return 11; }
        @Implementation protected static int NativeGetLayoutEmail() { return 12; }
        @Implementation protected static int NativeGetLayoutPhone() { return 13; }
        @Implementation protected static int NativeGetLayoutUrl() { return 14; }
        @Implementation protected static int NativeGetEnterKeyLabelDefault() { return 20; }
        @Implementation protected static int NativeGetEnterKeyLabelGo() { return 21; }
        @Implementation protected static int NativeGetEnterKeyLabelNext() { return 22; }
        @Implementation protected static int NativeGetEnterKeyLabelSearch() { return 23; }
        @Implementation protected static int NativeGetEnterKeyLabelSend() { return 24; }
        @Implementation protected static int NativeGetEnterKeyLabelDone() { return 25; }
    }

    @Implements(EditTextAndroid.class)
    public static class FieldEngine extends ShadowTextView {
        /**
         * NUL characters are shown as | so recorded text can be compared as plain strings; the
         * edit tests expect each text to reach the engine followed by two of them, recorded as ||.
         */
        @Implementation
        protected void OnNativeTextChanged(String text, int instanceID) { NativeCalls.record("TextChanged", text.replace("\0", "|"), instanceID); }

        @Implementation
        protected void OnNativeTextDone(int instanceID) { NativeCalls.record("TextDone", instanceID); }

        /**
         * Records the focus direction before the instance id, as in "FocusChanged(true, 0)".
         */
        @Implementation
        protected void OnNativefocusChanged(boolean focused, int instanceID) { NativeCalls.record("FocusChanged", focused, instanceID); }

        @Implementation
        protected void OnNativeTextCleared(int instanceID) { NativeCalls.record("TextCleared", instanceID); }
    }

    private Activity activity;
    private FrameLayout group;

    @Before
    public void startUp() {
        // setup takes the activity through creation to a resumed, visible state, so views can take
        // focus and the soft keyboard can show.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new FrameLayout(activity);
        // The game's GL view, which takes the focus back from a field.
        View game = new View(activity);
        game.setFocusable(true);
        group.addView(game);
        activity.setContentView(group);
        // With the counter reset, the first field of each test gets instance id 0 and the second
        // gets 1, as the recorded calls expect.
        NativeTextFieldAndroid.gInstanceCount = 0;
        NativeCalls.calls.clear();
        // Startup runs after the log is cleared, so its record is the first entry a test sees.
        NativeTextFieldAndroid.Startup(activity, group);
    }

    private static NativeTextFieldAndroid field(int x, int y, int width, int height) {
        NativeTextFieldAndroid field = new NativeTextFieldAndroid();
        field.init(x, y, width, height);
        // Draining the main looper lets any work init posted there finish before the test looks at
        // the field.
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private static EditTextAndroid edit(NativeTextFieldAndroid field) {
        // The field's layout holds its edit text as its first child.
        return (EditTextAndroid) field.mLayout.getChildAt(0);
    }

    @Test
    public void fieldsAreAddedAtTheirFrameAndEditsReachTheEngine() {
        NativeTextFieldAndroid first = field(10, 20, 200, 50);
        NativeTextFieldAndroid second = field(0, 100, 300, 60);

        assertEquals("Startup", NativeCalls.calls.get(0));
        // The game view plus one layout per field gives 1 + 2 = 3 children.
        assertEquals(3, group.getChildCount());
        assertEquals(1, second.mInstanceID);
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) edit(first).getLayoutParams();
        // The frame's x and y become the left and top margins, and width and height are used as
        // given.
        assertEquals(List.of(10, 20, 200, 50), List.of(frame.leftMargin, frame.topMargin, frame.width, frame.height));

        NativeCalls.calls.clear();
        second.SetText("QUIZ");
        second.SetPlaceHolderText("Your word");
        edit(second).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("QUIZ", edit(second).getText().toString());
        assertEquals("Your word", edit(second).getHint().toString());
        // Only SetText reaches the engine, as QUIZ followed by two NULs shown as ||. Setting the
        // hint records nothing, and the Done action records TextDone for instance 1.
        assertEquals(List.of("TextChanged(QUIZ||, 1)", "TextDone(1)"), NativeCalls.calls);

        second.destroy();
        // Destroying takes the field's layout out of the group, leaving 2 children, and drops the
        // field's reference to it.
        assertEquals(2, group.getChildCount());
        assertNull(second.mLayout);
    }

    @Test
    public void aNewFieldLeavesTheTextOfTheOthersAlone() {
        NativeTextFieldAndroid first = field(0, 0, 200, 50);
        first.SetText("QUIZ");
        NativeCalls.calls.clear();

        field(0, 100, 200, 50);
        // Adding a second field must not send any TextChanged for the first field, whose text was
        // set earlier.
        assertEquals(List.of(), NativeCalls.calls);
    }

    @Test
    public void insertReplacesTheSelectionAndMaxLengthTrimsKeepingTheCursor() {
        NativeTextFieldAndroid field = field(0, 0, 200, 50);
        field.SetText("hello world");
        // setSelection(5, 0) selects "hello" backwards; InsertText replaces the selection, so
        // "hello world" becomes "HEY world".
        edit(field).setSelection(5, 0);
        field.InsertText("HEY");
        assertEquals("HEY world", edit(field).getText().toString());

        field.SetMaxLength(5);
        NativeCalls.calls.clear();
        // The cursor at 9 is the end of "HEY world". Inserting "!" would give 10 characters, which
        // are trimmed to the limit of 5, "HEY w". The cursor is clamped to 5, and the engine gets
        // one TextChanged with the trimmed text.
        edit(field).setSelection(9);
        field.InsertText("!");
        assertEquals("HEY w", edit(field).getText().toString());
        assertEquals(5, edit(field).getSelectionStart());
        assertEquals(List.of("TextChanged(HEY w||, 0)"), NativeCalls.calls);
    }

    @Test
    public void frameAndVisibilityChange() {
        NativeTextFieldAndroid field = field(0, 0, 200, 50);

        field.SetViewFrame(5, 6, 70, 80);
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) edit(field).getLayoutParams();
        assertEquals(List.of(5, 6, 70, 80), List.of(frame.leftMargin, frame.topMargin, frame.width, frame.height));

        field.SetVisible(false);
        // INVISIBLE, not GONE, so a hidden field keeps its place in the layout.
        assertEquals(View.INVISIBLE, edit(field).getVisibility());
        field.SetVisible(true);
        assertEquals(View.VISIBLE, edit(field).getVisibility());
    }

    @Test
    public void focusShowsAndHidesTheKeyboardAndTellsTheEngine() {
        NativeTextFieldAndroid field = field(0, 0, 200, 50);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        NativeCalls.calls.clear();

        // Focusing shows the soft keyboard at once; after unfocusing, the keyboard is checked as
        // hidden only once the looper has been drained.
        field.SetFocus(true);
        assertTrue(edit(field).hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.SetFocus(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(List.of("FocusChanged(true, 0)", "FocusChanged(false, 0)"), NativeCalls.calls);
    }

    @Test
    public void layoutAndEnterKeyLabelAreMappedFromTheEngineCodes() {
        NativeTextFieldAndroid field = field(0, 0, 200, 50);

        // Engine code 12 is the email layout; without auto-correct it carries NO_SUGGESTIONS, and
        // SetAutoCorrect(true) swaps that flag for AUTO_CORRECT.
        field.SetLayout(12);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                edit(field).getInputType());
        field.SetAutoCorrect(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                edit(field).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, NativeTextFieldAndroid.StdToRawLayout(11));
        assertEquals(InputType.TYPE_CLASS_PHONE, NativeTextFieldAndroid.StdToRawLayout(13));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, NativeTextFieldAndroid.StdToRawLayout(14));
        // An unknown code such as 99 falls back to plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, NativeTextFieldAndroid.StdToRawLayout(99));

        field.SetEnterKeyLabel(21);
        // Engine code 21 maps to IME_ACTION_GO, combined with the other option bits this test
        // expects on the field.
        assertEquals(0x12000000 | EditorInfo.IME_ACTION_GO, edit(field).getImeOptions());
        // The default code 20 and the unknown 99 both map to IME_ACTION_NONE; codes 22 to 25 map
        // to next, search, send and done.
        assertEquals(List.of(EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEARCH,
                        EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NONE),
                List.of(NativeTextFieldAndroid.StdToRawEnterKeyLabel(20), NativeTextFieldAndroid.StdToRawEnterKeyLabel(22),
                        NativeTextFieldAndroid.StdToRawEnterKeyLabel(23), NativeTextFieldAndroid.StdToRawEnterKeyLabel(24),
                        NativeTextFieldAndroid.StdToRawEnterKeyLabel(25), NativeTextFieldAndroid.StdToRawEnterKeyLabel(99)));
    }

    @Test
    public void clearButtonAppearsWithTextAndClearsIt() {
        NativeTextFieldAndroid field = field(0, 0, 200, 50);
        EditTextAndroid edit = edit(field);
        // Index 2 holds the right-hand drawable, and an empty field shows no clear button there.
        assertNull(edit.getCompoundDrawables()[2]);

        field.SetText("QUIZ");
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the edit has its 200-pixel width, which the touch positions below
        // depend on.
        assertEquals(200, edit.getWidth());
        long now = SystemClock.uptimeMillis();
        // A release at x=10, far from the right edge, leaves the text unchanged.
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("QUIZ", edit.getText().toString());

        NativeCalls.calls.clear();
        // At x=199, just inside the right edge of the 200-wide field, the release hits the clear
        // button. The text empties, the button goes away, and the engine gets an empty TextChanged
        // and then TextCleared.
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 199, 10, 0));
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);
        assertEquals(List.of("TextChanged(||, 0)", "TextCleared(0)"), NativeCalls.calls);
    }
}
