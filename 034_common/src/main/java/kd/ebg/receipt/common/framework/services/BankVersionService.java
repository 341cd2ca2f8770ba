/*
 * Turns enabled bank version records into BankListEntity objects for listing. It also resolves the
 * bank version an account belongs to by reading the account's group reference.
 */
package kd.ebg.receipt.common.framework.services;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.model.receipt.BankListEntity;
import kd.ebg.receipt.common.model.repository.BankAcntRepository;
import kd.ebg.receipt.common.model.repository.BankVersionRepository;

import org.springframework.stereotype.Service;

@Service
public class BankVersionService {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(BankVersionService.class);

    private final BankVersionRepository bankVersionRepository;
    private final BankAcntRepository bankAcntRepository;


    public BankVersionService(BankVersionRepository bankVersionRepository,
                              BankAcntRepository bankAcntRepository) {
        this.bankVersionRepository = bankVersionRepository;
        this.bankAcntRepository = bankAcntRepository;
    }

    /**
     * Converts each record from loadEnableDynamicObjects in order, sizing the list to the array
     * length; an empty array gives an empty list.
     */
    public List<BankListEntity> findByCustomId(String customId) {
        DynamicObject[] dynamicObjects = bankVersionRepository.loadEnableDynamicObjects();
        List<BankListEntity> bankVersionList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            BankListEntity bankListEntity = this.toBankListInfo(dynamicObject);
            bankVersionList.add(bankListEntity);
        }

        return bankVersionList;
    }

    /**
     * Copies id, customer, number, name and enable as strings, so enable reaches the entity in its
     * string form.
     */
    private BankListEntity toBankListInfo(DynamicObject dynamicObject) {
        BankListEntity bankListEntity = new BankListEntity();
        bankListEntity.setId(dynamicObject.getString("id"));
        bankListEntity.setCustomNo(dynamicObject.getString("custom_id"));
        bankListEntity.setNumber(dynamicObject.getString("number"));
        bankListEntity.setName(dynamicObject.getString("name"));
        bankListEntity.setEnable(dynamicObject.getString("enable"));

        return bankListEntity;
    }

    /**
     * Runs two lookups: first the account by its id, then the bank version whose id is the
     * account's group.id, which links an account to its version.
     */
    public DynamicObject findByAcntId(Long acntId) {
        DynamicObject acnt = bankAcntRepository.findById(acntId);
        return bankVersionRepository.loadDynamicObjectByID(acnt.getLong("group.id"));
    }
}
