package com.liferay.tools.patching.product;

/**
 * The product as it would be with a service pack: it reports the service
 * pack's version as its build number.
 */
public class ProductWithServicePack extends Product {

	public ProductWithServicePack(Product product, String version) {
		super(product.home, product.folders, product.roots);

		this.product = product;
		this.version = version;
	}

	@Override
	public String getBuildNumber() {
		return version;
	}

	@Override
	public PluginInfo[] getPlugins() {
		return product.getPlugins();
	}

	@Override
	public String getType() {
		return product.getType();
	}

	private final Product product;
	private final String version;

}
