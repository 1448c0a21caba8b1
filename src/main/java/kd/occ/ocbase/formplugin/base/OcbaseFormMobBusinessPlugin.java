/*
 * Mobile form helpers for order pages. It checks a requested quantity against a minimum order
 * quantity and a packaging multiple supplied by the getOrderQuantity hook, and returns a localized
 * message plus a suggested quantity. It also fills the user header controls, counts sales orders
 * by status into labels, and sets the cart badge on an enclosing home or order-entry view.
 */
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 移动端业务界面插件小助手
 */
public class OcbaseFormMobBusinessPlugin extends OcbaseFormMobPlugin {

	/**
	 * These keys name the count labels and, uppercased, match sales order billstatus values,
	 * except "d", which counts statuses D and E.
	 */
	private static final String op_unreceiveorder = "d";
	private static final String op_unshiporder = "c";
	private static final String op_submitorder = "b";
	private static final String KEY_CART = "cart";
	private static final String SUFFIX = "_s";
	public static final String OCSAA_CUSTOMERORDER_ADD = "ocsaa_customerorder_add";

	/**
	 * 判定商品数量是否合理
	 * 
	 * @param index    分录行号
	 * @param unitName 单位
	 * @param itemQty  数量
	 * @return
	 */
	protected final String getOrderQuantityMsg(int index, String unitName, BigDecimal itemQty) {
		// Defaults to rounding the quantity up to the next packaging multiple.
		return getOrderQuantityMsg(index, unitName, itemQty, true);
	}

	/**
	 * 判定商品数量是否合理
	 * 
	 * @param index
	 * @param unitName
	 * @param itemQty
	 * @param isAdd
	 * @return
	 */
	protected final String getOrderQuantityMsg(int index, String unitName, BigDecimal itemQty, boolean isAdd) {
		// Example: minqty 10, qty 4, itemQty 7, isAdd true; 7 is below 10 so itemQty becomes 10,
		// 10 divided by 4 leaves 2, the suggestion becomes 3×4=12 and the result is head + message
		// + "&12"; with isAdd false it is 2×4=8.
		int rowindex = index + 1;
		String errorHead = MessageFormat.format(ResManager.loadKDString("第{0}行商品批准数量需", "OcbaseFormMobBusinessPlugin_0",
				"occ-ocbase-formplugin"), rowindex);
		String unitTips = "";
		if (StringUtils.isNotEmpty(unitName)) {
			unitTips = "(" + unitName + ")";
		}
		Map<String, BigDecimal> orderQuantity = getOrderQuantity(index);
		// An empty string means no check and is the same value returned for a valid quantity.
		if (orderQuantity == null)
			return "";
		// 起订标记
		boolean isLessThanMinQty = false;
		// 合规数量
		boolean isAccordOrderQuantity = true;
		// 最小包装量
		BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
		// 起订量
		BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();
		// 备注提示
		StringBuffer errorMessage = new StringBuffer();
		// 如果比起订量小
		if (itemQty.compareTo(minqty) < 0) {
			isLessThanMinQty = true;
			// The quantity is raised to the minimum before the multiple check, so the suggestion
			// covers both rules.
			itemQty = minqty;
			errorMessage.append(
					ResManager.loadKDString("大于", "OcbaseFormMobBusinessPlugin_1", "occ-ocbase-formplugin"))
					.append(minqty.toPlainString()).append(unitTips).append('。');
		}
		// 如果最小包装量大于0
		if (qty.compareTo(BigDecimal.ZERO) > 0) {
			// 取商和余数
			BigDecimal[] result = itemQty.divideAndRemainder(qty);
			// A packaging quantity of zero or less skips the multiple check entirely.
			BigDecimal intpart = result[0];
			BigDecimal remainder = result[1];
			if (remainder.compareTo(BigDecimal.ZERO) > 0) {
				isAccordOrderQuantity = false;
				if (isAdd)
					itemQty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
				else
					itemQty = intpart.multiply(qty).stripTrailingZeros();
				if (isLessThanMinQty)
					errorMessage.append('且');
				errorMessage.append(MessageFormat.format(
						ResManager.loadKDString("为{0}{1}的倍数。", "OcbaseFormMobBusinessPlugin_2",
								"occ-ocbase-formplugin"),
						qty.toPlainString(), unitTips));
			}

		}
		if (!StringUtils.isEmpty(errorMessage)) {
			if (!isAccordOrderQuantity) {
				errorMessage
						.append(ResManager.loadKDString("当前购买数量建议为", "OcbaseFormMobBusinessPlugin_3",
								"occ-ocbase-formplugin"))
						.append(itemQty.toPlainString());
			}
			StringBuilder str = new StringBuilder();
			// Callers get the message and the suggested quantity in one string, separated by the
			// '&' character.
			str.append(errorHead).append(errorMessage).append('&').append(itemQty);
			return str.toString();
		}
		return "";
	}

	/**
	 * Returns null in this class, so quantity checks yield "" unless a subclass supplies a map
	 * whose "qty" and "minqty" entries are not null.
	 */
	protected Map<String, BigDecimal> getOrderQuantity(int index) {
		return null;
	}

	// 初始化用户信息到页面
	protected void initUser() {
		// 用户信息
		DynamicObject userInfo = UserUtil.getUserInfo();
		Image userPhoto;
		String picturefield;
		if (userInfo != null) {
			userPhoto = (Image) this.getControl("userphoto");
			picturefield = userInfo.getString("picturefield");
			// Picture paths not starting with "http" (any case) are turned into full image URLs;
			// blank values are passed through unchanged.
			if (org.apache.commons.lang3.StringUtils.isNotBlank(picturefield)
					&& !picturefield.toLowerCase(Locale.ENGLISH).startsWith("http")) {
				picturefield = UrlService.getImageFullUrl(picturefield);
			}
			userPhoto.setUrl(picturefield);
			((Label) this.getControl("username")).setText(userInfo.getString("name"));
			((Label) this.getControl("userphone")).setText(userInfo.getString("phone"));
			/** 后续其他扩展 **/
			initUserOther(userInfo);
		}
	}

	protected void initUserOther(DynamicObject userInfo) {

	}

	// 初始化订单信息到页面
	protected void initOrder() {
		// Each call counts one status group and writes it into the label whose key is the
		// constant.
		initOrderCount(op_submitorder);
		initOrderCount(op_unshiporder);
		initOrderCount(op_unreceiveorder);
	}

	// 设置数量
	private void initOrderCount(String key) {
		// The channel filter from OrderHelper is narrowed by bill status before counting
		// ocbsoc_saleorder rows.
		QFilter filter = OrderHelper.getOrderChannelFilter();
		switch (key) {
		// 待收货
		case op_unreceiveorder:
			String[] billStatusArray = { "D", "E" };
			filter.and("billstatus", "in", billStatusArray);
			break;
		default:
			// 此处目前只有待提交和待发货的单据状态与ActionId重合
			filter.and("billstatus", "=", key.toUpperCase());
			break;
		}
		ORM orm = ORM.create();
		int count = orm.count("OCC", "ocbsoc_saleorder", filter.toArray());
		MobileControlUtils.LabelSetValue(((Label) this.getControl(key)), count);
	}

	protected void setCartBadgeInfo() {
		IFormView view = this.getView();
		// Walks up the parent views until one of the three pages that show the cart badge is
		// found; if none is found, nothing is set.
		while (view != null && !"ocdma_homeindex".equals(view.getEntityId())
				&& !"ocdma_mallhomeindex".equals(view.getEntityId())
				&& !OCSAA_CUSTOMERORDER_ADD.equals(view.getEntityId())) {
			view = view.getParentView();
		}
		if (view == null) {
			return;
		}
		// Counts the current user's rows in ocepfp_cart.
		int count = ORM.create().count("occ.ocdma.cartCount", "ocepfp_cart", "id",
				new QFilter[] {
						new QFilter("user", "=", RequestContext.get().getCurrUserId()) });
		Toolbar toolbar = (Toolbar) view.getControl("mtoolbarap");
		BadgeInfo badgeInfo = new BadgeInfo();
		badgeInfo.setCount(count);
		badgeInfo.setShowZero(true);
		if ("ocdma_homeindex".equals(view.getEntityId()) || "ocdma_mallhomeindex".equals(view.getEntityId())) {
			// Badge offsets differ between the home pages and the order-entry page.
			badgeInfo.setOffset(new String[] { "2px", "14px" });
		}
		else if (OCSAA_CUSTOMERORDER_ADD.equals(view.getEntityId())) {
			badgeInfo.setOffset(new String[] { "2px", "26px" });
		}
		toolbar.setBadgeInfo(KEY_CART, badgeInfo);
		// The same badge goes on both "cart" and "cart_s" toolbar items.
		toolbar.setBadgeInfo(KEY_CART + SUFFIX, badgeInfo);
		// The target may be an ancestor view, so its changes are sent explicitly through this
		// view.
		this.getView().sendFormAction(view);
	}

}
