/*
 * Device drug-type codes, with a lookup built once from every constant. Unmapped codes resolve to
 * the invalid constant.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum DrugType {

  unknown(0x00),
  levemir(0x01),
  novoLog(0x02),
  fiasp(0x03),
  tresibaU100(0x04),
  ryzodeg(0x05),
  tresibaU200(0x06),
  xultophy(0x07),
  clinicalTrial(0x08),
  /**
   * Sentinel that fromCode returns for unmapped codes. Its code is never produced by an 8-bit
   * value.
   */
  invalid(Integer.MAX_VALUE);

  private static Map<Integer, DrugType> codeMap;

  static {
      codeMap = new HashMap<>();
      for (DrugType drugType : DrugType.values()) {
        codeMap.put(drugType.code, drugType);
      }
  }

  public final int code;

  DrugType(int i) {
    this.code = i;
  }

  /**
   * The map never holds a null key and get returns null for a miss, so codes such as 0x09 fall
   * through to invalid.
   */
  public static DrugType fromCode(int u8) {
    return
        Optional.of(codeMap)
            .map(map -> map.get(u8))
            .orElse(invalid);
  }
}
