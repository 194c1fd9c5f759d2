package calrelor;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

// The program: it shows the main window, CALRELORView.
public class CALRELORApp extends SingleFrameApplication {

    @Override
    protected void startup(){
        CALRELORView view = new CALRELORView(this);
        show(view);
        // A proportional divider only takes on a split pane that is shown
        view.spiSlaveTab.setDividerLocation(0.5);
    }

    public static void main(String[] args){
        Application.launch(CALRELORApp.class, args);
    }
}
