/** Stand-in for the CIB_DC bank's file-transfer SDK (netbank.firm): the promise that a file transfer ends. */
package netbank.firm.handler;

import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelPromise;

/** Completed by the file handlers: success once the whole file is written, failure with the reason otherwise. */
public class DcfirmChannelPromise extends DefaultChannelPromise {

    public DcfirmChannelPromise(Channel channel) {
        super(channel);
    }
}
