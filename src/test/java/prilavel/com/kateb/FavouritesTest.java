package prilavel.com.kateb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites: added from the contents index, listed in FavouritesView (main-menu frame 2). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void pageAddedFromIndexIsListedAndOpensInReader() {
        SortedIntSet.ids = new int[0];
        AppDriver app = AppDriver.start().toMainMenu();
        AppState.activated = 0;
        // Index root: row 2 is the leaf for page 8; its menu's first row adds it.
        app.keys(23, 20, 20, 1, 23);
        assertArrayEquals(new int[] {8}, SortedIntSet.ids);
        app.keys(2, 21, 21, 23);
        FavouritesView favourites = (FavouritesView) app.current();
        assertEquals(1, favourites.listView.getItemCount());
        app.keys(23);
        assertEquals(8, ((PageView) app.current()).bookId);
        app.keys(2);
        assertTrue(app.current() instanceof FavouritesView);
    }

    @Test
    public void deleteAsksThenRemovesOnlyTheSelectedEntry() {
        AppDriver app = AppDriver.start().toMainMenu();
        SortedIntSet.ids = new int[0];
        app.kateb().sortedSet.insert(8);
        app.kateb().sortedSet.insert(2);
        app.kateb().sortedSet.insert(5);
        AppState.activated = 0;
        app.keys(21, 21, 23, 20);
        // The left soft key asks first; back keeps the entry.
        app.keys(1, 2);
        assertArrayEquals(new int[] {2, 5, 8}, SortedIntSet.ids);
        app.keys(1, 23);
        assertArrayEquals(new int[] {2, 8}, SortedIntSet.ids);
        // The selection stays on row 1, now the last; deleting it moves the selection up.
        app.keys(1, 23);
        assertArrayEquals(new int[] {2}, SortedIntSet.ids);
        assertEquals(0, app.kateb().listView.getSelected());
        // An emptied list, and an empty list opened, show the notice; confirm leaves.
        app.keys(1, 23, 23);
        assertTrue(app.current() instanceof MainMenuView);
        app.keys(23, 23);
        assertTrue(app.current() instanceof MainMenuView);
    }

    @Test
    public void favouritesAndADeletionAreKeptForTheNextProcess() {
        AppDriver app = AppDriver.start().toMainMenu();
        SortedIntSet.ids = new int[0];
        app.kateb().sortedSet.insert(6);
        app.kateb().sortedSet.insert(3);
        nextProcess(app);
        app.keys(21, 21, 23);
        assertEquals(2, app.kateb().listView.getItemCount());
        app.keys(1, 23);
        nextProcess(app);
        assertArrayEquals(new int[] {6}, SortedIntSet.ids);
    }

    // Leaves the app; the next process starts with no favourites in memory.
    private static void nextProcess(AppDriver app) {
        app.restart(() -> SortedIntSet.ids = new int[0]).toMainMenu();
        AppState.activated = 0;
    }
}
