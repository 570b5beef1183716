/*
 * Stores a contract and returns its bill code.
 */
package cn.com.qj.bff.service.oc;

import cn.com.qj.bff.domain.oc.OcContractDomain;

public interface OcContractService {
    String saveContract(OcContractDomain ocContractDomain);
}
