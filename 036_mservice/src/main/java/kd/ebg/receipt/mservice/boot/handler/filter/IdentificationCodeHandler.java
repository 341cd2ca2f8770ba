/*
 * Base of a chain of identification-code checks where each handler either decides itself or defers
 * to its successor; build wires the fixed chain of the client-name check followed by the
 * accept-all default.
 */
package kd.ebg.receipt.mservice.boot.handler.filter;

public abstract class IdentificationCodeHandler {
    private IdentificationCodeHandler next;

    public static IdentificationCodeHandler build() {
        IdentificationCodeHandler nextCloudIdentificationCodeHandler = new NextCloudIdentificationCodeHandler(
                new DefaultIdentificationCodeHandler(null));
        return nextCloudIdentificationCodeHandler;
    }

    public IdentificationCodeHandler(IdentificationCodeHandler next) {
        this.next = next;
    }

    public boolean handleIdentificationCode(String customId, String clientName, String clientVersion,String identificationCode) {
        if(next != null) {
            return next.handleIdentificationCode(customId, clientName, clientVersion, identificationCode);
        }
        // A chain that runs out of successors rejects the code by default.
        return false;
    }
}
