/*
 * Supplies the sign-on message, session-id parsing, the path directlink/httpAccess and a
 * 1800-second cache lifetime to the shared login flow. It keeps one process-wide instance that
 * remembers the last session id in memory. The pay and query accessors reuse that id for up to
 * 600000 ms (10 minutes); otherwise they fetch one through doBiz, which may return a token still
 * held in the distributed cache. All session state lives in the single instance and is guarded by
 * synchronized methods.
 */
package kd.ebg.receipt.banks.nbcb.dc.services.login;

import java.util.Date;
import java.util.Objects;

import kd.ebg.receipt.banks.nbcb.dc.services.NBCBEBankDataHelper;
import kd.ebg.receipt.banks.nbcb.dc.services.receipt.NBCBDcCommConfig;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.exception.EBServiceException;
import kd.ebg.receipt.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

public class LoginAndOut extends AbstractLoginImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);
    /**
     * Created lazily by getLoginAndOut, and all callers share its session fields.
     */
    private static LoginAndOut loginAndOut = null;
    private String loginSessionId = null;
    /**
     * Holds the customer id and bank login id joined by an underscore, identifying whose session
     * loginSessionId belongs to.
     */
    private String loginSessionKey = null;
    private Date lastLoginTime;
    private long sessionTime = 600000; // sessionId的有效时间，10分钟

    @Override
    public String pack() {
        String sequenceComm = Sequence.gen16Sequence();
        String loginMsg = LoginAndOutPacker.packLoginMsg(sequenceComm);
        return loginMsg;
    }

    @Override
    public String parse(String s) {
        //获取交易流水号
        String sequenceComm = Sequence.gen16Sequence();
        String sessionId = LoginAndOutParser.parserSessionId(s, sequenceComm);
        return sessionId;
    }

    @Override
    public String getConnectionURI() {
        return "directlink/httpAccess";
    }

    @Override
    public int getTimeout() {
        return 1800;
    }

    /**
     * Synchronizing on the class keeps concurrent first calls from creating two instances.
     */
    public static synchronized LoginAndOut getLoginAndOut() {
        if (null == loginAndOut) {
            loginAndOut = new LoginAndOut();
        }
        return loginAndOut;
    }

    /**
     * Forces the next accessor call to fetch a session. The distributed cache is untouched, so
     * that fetch may return the same token unless clearToken is also called.
     */
    public synchronized void setNeedNewLoginSession(){
        loginSessionId = null;
    }

    /**
     * 支付交易使用的登录会话
     */
    public synchronized String loginSessionId4Pay() throws EBServiceException {
        Date now = new Date();
        // lastLoginTime is set whenever loginSessionId is, so it is non-null once the null check
        // fails. Example: a session made at time t is reused at t+599999 ms and replaced at
        // t+600001 ms.
        if (null == loginSessionId || now.getTime() - lastLoginTime.getTime() > sessionTime) { //登录时间已经超过有效时间，需要重新登录
            loginSessionId = getNewLoginSession();
            loginSessionKey = EBContext.getContext().getCustomID() + "_" + EBContext.getContext().getBankLoginID();
            lastLoginTime = new Date();
        }
        return loginSessionId;
    }

    /**
     * 查询交易使用的登录会话
     */
    public synchronized String loginSessionId4Query() throws EBServiceException {
        String bankLoginId = EBContext.getContext().getBankLoginID();
        NBCBDcCommConfig nbcbDcCommConfig = EBConfigBuilder.getInstance().buildConfig(NBCBDcCommConfig.class, bankLoginId);
        //是否需要登录
        if (!Objects.equals(nbcbDcCommConfig.getIsNeedLogin(),"true")) {
            //不需要登录请求报文时，返回下列常量
            return "-1";
        }
        Date now = new Date();
        String sessionKey = EBContext.getContext().getCustomID() + "_" + bankLoginId;
        // Unlike the pay path, this path also replaces a session that belongs to another customer
        // or bank login.
        if (null == loginSessionId || !Objects.equals(sessionKey, loginSessionKey)
                || now.getTime() - lastLoginTime.getTime() > sessionTime) { //登录时间已经超过有效时间，需要重新登录
            loginSessionId = getNewLoginSession();
            loginSessionKey = sessionKey;
            lastLoginTime = now;
        }
        return loginSessionId;
    }

    private String getNewLoginSession() throws EBServiceException {
        return super.doBiz();
    }

    public void configFactory(ConnectionFactory factory){
        NBCBEBankDataHelper.configConnection(factory);
    }
}
