/*
 * Signs in, waits for the orders to load, then taps the new-order sound button four times. Each
 * tap must store the next index in newordersound, play the matching sound, and switch the button's
 * text between the volume-up and volume-off icons.
 */
package com.tms.smarttaxidriver;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewOrderSoundTest {
    private AppRun run;

    @After
    public void stop() throws Exception {
        run.stop();
    }

    @Test
    public void theHelperMenuCyclesTheNewOrderSoundsPlayingAndKeepingEach() throws Exception {
        run = new AppRun();
        run.signInToMap("1DRV101");
        run.until(() -> run.taxi().getOrders() != null, 20000);
        run.loop(100);
        // from the ring, the default: bird, knock, mute, ring
        int[] sounds = {R.raw.neworder_bird, R.raw.neworder_knock, 0, R.raw.neworder_ring};
        for (int i = 0; i < sounds.length; i++) {
            run.sounds().clearPlayed();
            run.click(R.id.btn_helper_menu_newordersound);
            // The taps store 2, 3, 0, 1, so bird is index 2, knock 3, mute 0 and ring 1.
            assertEquals((i + 2) % 4, run.prefs.getInt("newordersound", -1));
            assertEquals(sounds[i], played());
            assertEquals(run.app.getString(sounds[i] == 0 ? R.string.fa_volume_off : R.string.fa_volume_up),
                    run.text(R.id.btn_helper_menu_newordersound));
        }
    }

    /** The new-order sound played, or 0. */
    private int played() {
        // Checks each sound resource in turn, and clearPlayed before each tap keeps an earlier
        // tap's sound from counting.
        for (int sound : new int[]{R.raw.neworder_ring, R.raw.neworder_bird, R.raw.neworder_knock})
            if (run.sounds().wasResourcePlayed(sound))
                return sound;
        return 0;
    }
}
