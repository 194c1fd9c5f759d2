package calrelor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kxusb910h.KXUSB910H;

// The adapter layer of the KXUSB910H: its pin names, the adapter lock and the kx* calls. A kx*
// call that fails records why, for CALRELORView.printFunctionErrors().
public class KXUSB910HBSP {
    private static final String GPIO_NAMES[] = { "SCL", "SDA", "SS", "GP1", "GP2" };
    // The bits of the SPI configuration
    public static final int SPI_SS_ACTIVE_HIGH = 1, SPI_LSB_FIRST = 2, SPI_CLOCK_POLARITY = 4,
            SPI_CLOCK_PHASE = 8, SPI_TRI_STATES_MISO = 16;

    final KXUSB910H adapter = new KXUSB910H();
    // Any thread may release the lock: finishedOperation takes it on the event thread and
    // releases it on its reader thread.
    private final Semaphore lock = new Semaphore(1);
    private final List<String> errors = new ArrayList<>();

    private interface AdapterCall<T> { T call() throws IOException; }

    /** The pin number of a pin name; -1 for "NONE". */
    public static int getGPIOindex(String name){
        return Arrays.asList(GPIO_NAMES).indexOf(name);
    }

    public boolean acquireLock(long timeoutMillis){
        try {
            return lock.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    public void releaseLock(){ lock.release(); }

    private synchronized <T> T call(String name, AdapterCall<T> call, T failed){
        try {
            return call.call();
        } catch (IOException ex) {
            errors.add(name + " failed: " + ex.getMessage());
            return failed;
        }
    }

    /** The errors recorded since the last call, which are then forgotten. */
    public synchronized List<String> takeErrors(){
        List<String> taken = new ArrayList<>(errors);
        errors.clear();
        return taken;
    }

    public void kxOpen(){ adapter.open(); }
    public void kxClose(){ adapter.close(); }
    public boolean kxSetSPIconfig(int config){ return call("kxSetSPIconfig", () -> { adapter.setSPIconfig(config); return true; }, false); }
    /** The SPI configuration bits, -1 when the call fails. */
    public int kxGetSPIconfig(){ return call("kxGetSPIconfig", adapter::getSPIconfig, -1); }
    public boolean kxSetGPIOdir(int pin, boolean output){ return call("kxSetGPIOdir", () -> { adapter.setPinDirection(pin, output); return true; }, false); }
    public boolean kxSetSlaveData(byte data[], int length){ return call("kxSetSlaveData", () -> { adapter.setSlaveData(data, length); return true; }, false); }
    public boolean kxSetSlaveReady(byte ssPin){ return call("kxSetSlaveReady", () -> { adapter.setSlaveReady(ssPin); return true; }, false); }
    public boolean kxOperationFinished(){ return call("kxOperationFinished", adapter::isFinished, false); }
    /** The bytes the master sent in the last transfer, null when there are none. */
    public byte[] kxGetInData(){ return call("kxGetInData", adapter::getInData, null); }
    public boolean kxAbort(){ return call("kxAbort", () -> { adapter.abort(); return true; }, false); }
}
