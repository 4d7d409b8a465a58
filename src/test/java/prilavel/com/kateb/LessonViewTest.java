package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help topics (main-menu frame 0) and documents (frame 1) read in KatebPageView. */
@RunWith(RobolectricTestRunner.class)
public class LessonViewTest {

    @Test
    public void helpTopicOpensOnItsPageAndTurnsPages() {
        AppDriver app = AppDriver.start().toMainMenu();
        app.keys(21, 21, 21, 21, 23);
        assertEquals(LessonView.MODE_HELP, ((LessonView) app.current()).mode);
        // Row 5 opens help entry 10 of 12 (rows 4-7 open entries 9-12).
        app.keys(20, 20, 20, 20, 20);
        // The topic loads on its own thread, behind the loading indicator.
        assertTrue(app.showsIndicatorWhileLoading(23));
        KatebPageView page = (KatebPageView) app.current();
        assertEquals(10, page.currentPage);
        app.keys(22);
        assertEquals(11, page.currentPage);
        app.swipe(260, 200, 60, 200);
        assertEquals(10, page.currentPage);
        app.keys(2);
        assertEquals(5, ((LessonView) app.current()).menu.getSelected());
    }

    @Test
    public void documentMenuCyclesFontStyleAndHashKeyRotates() {
        AppDriver app = AppDriver.start().toMainMenu();
        app.keys(21, 21, 21, 23);
        assertEquals(LessonView.MODE_DOCUMENTS, ((LessonView) app.current()).mode);
        app.keys(20, 23);
        assertTrue(app.current() instanceof KatebPageView);
        int style = PageRenderer.styleIndex;
        // Menu row 0: the next font style.
        app.keys(23, 23);
        assertNotEquals(style, PageRenderer.styleIndex);
        // '#' is the key the rotate row shows.
        app.keys(18);
        assertTrue(AppState.landscape);
        app.keys(18);
        assertFalse(AppState.landscape);
        app.keys(2);
        assertTrue(app.current() instanceof LessonView);
    }
}
