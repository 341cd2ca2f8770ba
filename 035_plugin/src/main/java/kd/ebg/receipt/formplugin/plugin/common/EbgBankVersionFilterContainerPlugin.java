package kd.ebg.receipt.formplugin.plugin.common;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the list pages whose filter panel filters by bank version.
 */
public class EbgBankVersionFilterContainerPlugin extends AbstractListPlugin {
}
