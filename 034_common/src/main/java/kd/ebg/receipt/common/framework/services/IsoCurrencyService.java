/*
 * Looks up ISO currency records through a repository and turns an unknown currency code into an
 * IllegalArgumentException with a localized message, so callers can either fetch a currency's
 * display name or just validate a code. Spring builds the service with the repository passed to
 * the constructor, and code outside Spring reaches the same bean through getInstance.
 */
package kd.ebg.receipt.common.framework.services;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.model.IsoCurrency;
import kd.ebg.receipt.common.model.repository.IsoCurrencyRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IsoCurrencyService {
    private static Logger logger = LoggerFactory.getLogger(IsoCurrencyService.class);
    private IsoCurrencyRepository isoCurrencyRepository;

    public IsoCurrencyService(IsoCurrencyRepository isoCurrencyRepository) {
        this.isoCurrencyRepository = isoCurrencyRepository;
    }

    /**
     * 非spring管理的java类 获取bean
     */
    public static IsoCurrencyService getInstance() {
        return SpringContextUtil.getBean(IsoCurrencyService.class);
    }

    public List<IsoCurrency> selectAll(){
        return isoCurrencyRepository.findAll();
    }

    public String getCurrencyName(String isoCode) {
        // If findOne returns null, or the found record has a null name, the Optional is empty and
        // the exception is thrown; the code is passed to String.format as the argument for the
        // message.
        return Optional.ofNullable(isoCurrencyRepository.findOne(isoCode)).map(IsoCurrency::getCurrencyName).orElseThrow(() -> new IllegalArgumentException(String.format(ResManager.loadKDString("银企中间件不支持的标准币别",
                "IsoCurrencyService_0", "ebg-receipt-common", new Object[0]), isoCode)));
    }

    public void checkIsoCurrency(String isoCode){
        // Called only to get the exception for an unsupported code; the name it returns is
        // discarded.
        getCurrencyName(isoCode);
    }
}
