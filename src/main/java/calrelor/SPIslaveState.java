package calrelor;

// The SPI Slave tab's saved state: its options, the SS pin's place in the pin list and both data
// texts. The defaults are the tab's.
public class SPIslaveState {
    public boolean LSBfirst = false;
    public boolean SCLKphase = false;
    public boolean SCLKpolarity = false;
    public boolean SSactiveHigh = false;
    public boolean triStatesMISO = false;
    public String inData = "";
    public String outData = "";
    public int SSpin = 3;
}
