package kd.ebg.receipt.formplugin.plugin.common;

import java.util.Collection;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the list pages whose filter panel has bank version and bank login columns. On every
 * search the chosen bank version and bank login ids are kept in the page cache (selectedBankId,
 * selectedBankLoginId; empty when none or several are chosen) for the pages that build their rows
 * themselves.
 */
public class EbgCommonFilterContainerPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The search is handled by the base class first. Only then are the ids cached, so a page
        // reading them sees this search's choice.
        getPageCache().put("selectedBankId", selectedId(args.getFilterValue("bank_version.number")));
        getPageCache().put("selectedBankLoginId", selectedId(args.getFilterValue("bank_login.number")));
    }

    private static String selectedId(Object filterValue) {
        Object value = filterValue;
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            // Several chosen ids, or none, give null and so an empty entry. This avoids caching an
            // arbitrary first id.
            value = values.size() == 1 ? values.iterator().next() : null;
        }
        // Any other value, such as a Long 42, is cached as its text "42".
        return value == null ? "" : String.valueOf(value);
    }
}
