/*
 * Stand-in for the KXUSB910H USB adapter: there is no adapter on these machines, so this plain
 * replacement keeps what the adapter keeps (the SPI configuration, the pin directions, the SPI
 * slave's outgoing bytes and its armed SS pin) and plays the SPI master at the other end of the
 * wire. While the slave is armed, each line of hex pairs read from standard input is one transfer.
 */
package kxusb910h;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HexFormat;

public class KXUSB910H {
    private static final int PIN_COUNT = 5;
    private boolean open, armed, finished;
    private int spiConfig;
    private final boolean pinOutput[] = new boolean[PIN_COUNT];
    private byte slaveData[] = new byte[0];
    private byte inData[];
    private Thread master;

    public synchronized void open() {
        open = true;
        if (master == null) {
            master = new Thread(this::playMaster, "SPI master on standard input");
            master.setDaemon(true);
            master.start();
        }
    }

    public synchronized void close() {
        open = false;
        armed = false;
    }

    private void checkOpen() throws IOException {
        if (!open) throw new IOException("the adapter is not open");
    }

    public synchronized void setSPIconfig(int config) throws IOException {
        checkOpen();
        spiConfig = config;
    }

    public synchronized int getSPIconfig() throws IOException {
        checkOpen();
        return spiConfig;
    }

    public synchronized void setPinDirection(int pin, boolean output) throws IOException {
        checkOpen();
        if (pin < 0 || pin >= PIN_COUNT) throw new IOException("there is no pin " + pin);
        pinOutput[pin] = output;
    }

    public synchronized void setSlaveData(byte data[], int length) throws IOException {
        checkOpen();
        slaveData = Arrays.copyOf(data, length);
    }

    /** Arms the SPI slave on the SS pin (a negative pin: no SS pin). */
    public synchronized void setSlaveReady(int ssPin) throws IOException {
        checkOpen();
        if (ssPin >= PIN_COUNT || (ssPin >= 0 && pinOutput[ssPin])) throw new IOException("pin " + ssPin + " is no SS input");
        armed = true;
        finished = false;
        inData = null;
    }

    public synchronized boolean isFinished() throws IOException {
        checkOpen();
        return finished;
    }

    public synchronized byte[] getInData() throws IOException {
        checkOpen();
        return inData;
    }

    public synchronized void abort() throws IOException {
        checkOpen();
        if (armed) {
            armed = false;
            finished = true;
        }
    }

    /** One transfer clocked by the SPI master: returns the bytes the slave shifted out (0xFF past its data). */
    public synchronized byte[] transfer(byte masterData[]) throws IOException {
        checkOpen();
        if (!armed) throw new IOException("the SPI slave is not armed");
        byte out[] = new byte[masterData.length];
        for (int i = 0; i < out.length; i++)
            out[i] = i < slaveData.length ? slaveData[i] : (byte) 0xFF;
        inData = masterData.clone();
        armed = false;
        finished = true;
        return out;
    }

    private void playMaster() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    byte out[] = transfer(HexFormat.of().parseHex(line.replaceAll("\\s", "")));
                    System.out.println("SPI master read: " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(out));
                } catch (IOException | IllegalArgumentException ex) {
                    System.out.println("SPI master: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            System.out.println("SPI master: standard input closed: " + ex.getMessage());
        }
    }
}
