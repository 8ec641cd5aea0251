/*
 * Checks the exit confirm screen: no returns to the main menu, while yes saves and ends the
 * MIDlet. The save is checked by reading the name straight out of the first record of the "MotoGP"
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesSavesAndEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu(false);
        // Id 9 opens confirm screen 6, where id 115 goes back and id 114 quits.
        GameDriver.choose(9);
        assertEquals(6, RacingGame.screenState);
        GameDriver.choose(115);
        assertEquals(0, RacingGame.screenState);

        RacingGame.playerName = "LEAVER";
        GameDriver.choose(9);
        GameDriver.choose(114);
        GameDriver.waitUntil("the MIDlet's end", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return !RacingGame.started;
            }
        });
        assertEquals(0, RacingGame.gameState);
        RecordStore store = RecordStore.openRecordStore("MotoGP", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        // The name starts at byte 8 + 22 + 144 = 174. The byte there is its length, 6, and it is
        // followed by the name's ISO-8859-1 bytes.
        int nameAt = 8 + 22 + 18 * 8;
        assertEquals(6, record[nameAt]);
        assertEquals("LEAVER", new String(record, nameAt + 1, 6, "ISO-8859-1"));
        assertFalse(RacingGame.started);
    }
}
