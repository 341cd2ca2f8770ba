/*
 * Thin Spring service over the license detail repository: it checks whether a module is licensed
 * for a bank version and customer, saves license records, and lists a customer's license details
 * through three different repository queries. Every method hands its arguments straight to the
 * repository with no checks, so null or empty input is handled however the repository handles it.
 * getInstance gives code outside Spring the same bean.
 */
package kd.ebg.receipt.common.framework.services;

import java.util.List;

import kd.ebg.receipt.common.model.LicenseDetail;
import kd.ebg.receipt.common.model.repository.LicenseDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.springframework.stereotype.Service;

@Service
public class LicenseDetailService {
    private LicenseDetailRepository licenseDetailRepository;

    public LicenseDetailService(LicenseDetailRepository licenseDetailRepository) {
        this.licenseDetailRepository = licenseDetailRepository;
    }
    /**
     * 非spring管理的java类 获取bean
     */
    public static LicenseDetailService getInstance() {
        return SpringContextUtil.getBean(LicenseDetailService.class);
    }

    /**
     * The module code, bank version and customer ID are all passed through together; there is no
     * check on any of them.
     */
    public boolean isModuleExist(String moduleCode, String bankVersion, String customId) {
        return licenseDetailRepository.isModuleExist(moduleCode,bankVersion,customId);
    }

    public void saveLicenseInfo(LicenseDetail licenseDetail) {
        licenseDetailRepository.save(licenseDetail);
    }

    public List<LicenseDetail> findLicenseDetailByCustomId(String customId){
        return licenseDetailRepository.findLicenseDetailByCustomId(customId);
    }

    /**
     * This and the next method differ from findLicenseDetailByCustomId only in which repository
     * query they call.
     */
    public List<LicenseDetail> findNoteLicenseDetailByCustomId(String customId){
        return licenseDetailRepository.findNoteLicenseDetailByCustomId(customId);
    }

    public List<LicenseDetail> findLicenseDetailByCustomIdExcludeNote(String customId){
        return licenseDetailRepository.findLicenseDetailByCustomIdExcludeNote(customId);
    }

}
