/*
 * Last link of the identification-code chain: it accepts every code and never consults its next
 * handler, so any request reaching it passes.
 */
package kd.ebg.receipt.mservice.boot.handler.filter;

public class DefaultIdentificationCodeHandler extends IdentificationCodeHandler{
    public DefaultIdentificationCodeHandler(IdentificationCodeHandler next) {
        super(next);
    }

    @Override
    public boolean handleIdentificationCode(String customId, String clientName, String clientVersion,String identificationCode) {
        return true;
    }
}
