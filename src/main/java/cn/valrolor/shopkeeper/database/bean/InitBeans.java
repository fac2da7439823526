package cn.valrolor.shopkeeper.database.bean;

import com.pridevel.BaseBean;

/**
 * Registers every bean class with the BaseBean mapping caches.
 */
public final class InitBeans {

    private InitBeans() {
    }

    /**
     * BaseBean.init clears its caches on every call, so all beans are registered in this single
     * call. A bean left out here throws on parse or export.
     */
    public static void init() {
        BaseBean.init(AccountInfo.class,
                AnswerInfo.class,
                BillDetailInfo.class,
                BillInfo.class,
                BillRecordInfo.class,
                BulletinInfo.class,
                CampaignInfo.class,
                CategoryInfo.class,
                DailyOrderDetailInfo.class,
                DailyOrderInfo.class,
                ErpBillInfo.class,
                ExamineOrderDetailInfo.class,
                ExamineOrderInfo.class,
                MaterialInfo.class,
                OrderRuleInfo.class,
                QuestionInfo.class,
                ShopUserInfo.class);
    }

}
