/*
 * Stand-in for the host platform: form configurations by form number, built from the entity
 * metadata of the same number; null for a number without metadata.
 */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(formId);
        } catch (KDBizException e) {
            return null;
        }
        return new FormConfig(type.getName(), type.getDisplayName());
    }
}
