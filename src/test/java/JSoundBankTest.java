import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Jump with a sound bank whose third sound is listed for event 2: every sound loads. */
public class JSoundBankTest {
    @Test
    public void soundForEventTwoLoadsBesideTheMusic() throws Exception {
        byte[] bank = Files.readAllBytes(new File("res/jump/l").toPath());
        int size = (bank.length - 2) / 2;
        byte[] three = Arrays.copyOf(bank, bank.length + size);
        System.arraycopy(bank, bank.length - size, three, bank.length, size);
        three[1] = 3;
        // the event id byte sits before the record's trailing short
        three[three.length - 3] = 2;
        Emulator.start(Emulator.withResource("jump/Jump.jar", "l", three));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.soundAsked(0);
            }
        });
        int[] events = (int[]) Emulator.get(Emulator.type("SoundManager"), "eventMap");
        assertEquals(2, events[1]);
        assertEquals(3, events[2]);
    }
}
