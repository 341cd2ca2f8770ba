package kd.ebg.receipt.common.framework.communication.util;

/**
 *     Description  :   封装证书链，每一个节点为链表中的一个元素
 */
public class CertChain {

    /**
     * root节点为固定节点，不可修改
     */
    public static CertChain root = new CertChain("");

    private CertChain next;
    private String name;

    public CertChain(String name) {
        this.name = name;
    }

    /**
     *  Method : setName
     *  Description : 为节点命名，节点名由"证书名(上一级证书名)"构成
     * @param name   证书名(上一级证书名)
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     *  Method : getName
     *  Description : 获取证书链节点名(上一级证书)
     * @return   返回节点名(上一级证书名)
     */
    public String getName()
    {
        return this.name;
    }

    /**
     *  Method : setNext
     *  Description : 设置证书链中的下一节点
     * @param next   下一节点
     */
    public void setNext(CertChain next){
        this.next = next;
    }

    /**
     *  Method : getNext
     *  Description : 获取证书链中的下一节点
     * @return  返回下一节点
     */
    public CertChain getNext(){
        return this.next;
    }

    /**
     *  Method : getLast
     *  Description : 获取证书链表中的最后一个节点，即根证书
     * @return  返回根证书
     */
    public CertChain getLast() {
        CertChain c = root;
        while (c.getNext() != null)
            c = c.getNext();
        return c;
    }

    /**
     *  Method : setRoot
     *  Description : 静态函数，初始化根证书(根节点)
     * @param name    根证书名
     */
    public static void setRoot(String name){
        root.setName(name);
    }

}
