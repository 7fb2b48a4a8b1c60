/*
 * Turns a list of ids into models, reusing stored rows where they exist and creating new models
 * for the rest.
 */
package jp.garrator.couples.data.network.converter;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.model.Base;

public class BaseConverter {
    protected interface ModelInfo<T extends Base> {
        Class<T> getTableClass();

        T createModelInstance();
    }

    /**
     * Looks up all ids in one query, then walks the id list so the result has the same size and
     * order as the input; an id with no stored row gets a fresh instance from modelInfo.
     */
    protected static <T extends Base> List<T> findAll(List<Long> identityList, ModelInfo<T> modelInfo) {
        List<T> models = new ArrayList<>();

        List<T> exists = Base.findModelListByIdentityList(modelInfo.getTableClass(), identityList);

        for (Long id : identityList) {
            T model = Base.findModelByIdentityInList(exists, id);
            if (model == null) {
                model = modelInfo.createModelInstance();
            }
            models.add(model);
        }

        return models;
    }
}
