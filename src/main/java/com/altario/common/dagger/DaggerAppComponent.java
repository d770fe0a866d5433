/*
 * Builds the application's dependency graph from one AppModule and offers one inject overload per
 * target type, each handing the target to a members injector prepared in advance. The constructor
 * calls initialize, which creates every provider and injector once, so each later inject call only
 * reads fields. Providers wrapped in ScopedProvider cache the first instance they produce for the
 * component's lifetime. The others run their factory again on each request. Subclass injectors
 * take their superclass injector as the first argument, so base-class fields are filled before
 * subclass fields.
 */
package com.altario.common.dagger;

import com.altario.access.persistence.LocalFileManager_Factory;
import com.altario.common.MWGApp;
import com.altario.common.MWGApp_MembersInjector;
import com.altario.p2g.activities.AuthenticationActivity;
import com.altario.p2g.activities.AuthenticationActivity_MembersInjector;
import com.altario.p2g.activities.FsnBarcodeActivity;
import com.altario.p2g.activities.FsnBarcodeActivity_MembersInjector;
import com.altario.p2g.business.AuthenticationFlowResolverImpl_Factory;
import com.altario.p2g.business.ShoppingListManager;
import com.altario.p2g.business.ShoppingListManager_MembersInjector;
import com.altario.p2g.business.SpecialsListManager;
import com.altario.p2g.business.SpecialsListManager_MembersInjector;
import com.altario.p2g.business.UserFsnBarcodeImpl;
import com.altario.p2g.business.UserFsnBarcodeImpl_Factory;
import com.altario.p2g.fragments.AddTextItemFragment;
import com.altario.p2g.fragments.AuthenticationBaseFragment;
import com.altario.p2g.fragments.AuthenticationBaseFragment_MembersInjector;
import com.altario.p2g.fragments.AuthenticationChoiceFragment;
import com.altario.p2g.fragments.AuthenticationChoiceFragment_MembersInjector;
import com.altario.p2g.fragments.DirectionsFragment;
import com.altario.p2g.fragments.DirectionsFragment_MembersInjector;
import com.altario.p2g.fragments.RegisterFragment;
import com.altario.p2g.fragments.RegisterFragment_MembersInjector;
import com.altario.p2g.fragments.SignInFragment;
import com.altario.p2g.fragments.SignInFragment_MembersInjector;
import com.altario.p2g.fragments.SingleSignOnLinkAccountsFragment;
import com.altario.p2g.fragments.SingleSignOnLinkAccountsFragment_MembersInjector;
import com.altario.p2g.fragments.SingleSignOnLinkOptionsFragment;
import com.altario.p2g.fragments.SingleSignOnLinkOptionsFragment_MembersInjector;
import com.altario.p2g.misc.GoogleLocationModule;
import com.altario.p2g.misc.GoogleLocationModule_Factory;
import com.altario.p2g.misc.GoogleLocationModule_MembersInjector;
import com.altario.p2g.misc.SingleSignOnPluginsImpl_Factory;
import com.altario.s2g.fragments.StoreLocatorFragment;
import com.altario.s2g.fragments.StoreLocatorFragment_MembersInjector;
import com.altario.util.DefaultEventBus_Factory;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private MembersInjector<MWGApp> appInjector;
  private MembersInjector<AuthenticationBaseFragment> authFragmentInjector;
  private MembersInjector<AuthenticationActivity> authActivityInjector;

  /**
   * Scoped, so every dependant shares the one context obtained from AppModule.
   */
  private Provider context;
  /**
   * Unscoped, and read only by the fileManager provider built in initialize.
   */
  private Provider localFileManager;

  private Provider fileManager;

  private MembersInjector<AuthenticationChoiceFragment> authChoiceFragmentInjector;

  private Provider singleSignOnPlugins;

  private Provider configurationManager;

  private Provider singleSignOnPluginsImpl;

  private MembersInjector<SingleSignOnLinkAccountsFragment> linkAccountsFragmentInjector;

  /**
   * Not wrapped in ScopedProvider, so this component does not cache it; whether listeners share
   * one bus depends on what AppModule's bus method returns.
   */
  private Provider eventBus;

  private Provider userManager;

  private Provider authFlowResolver;

  private Provider signInFlowResolver;

  private Provider barcodeManager;

  private Provider barcodeManagerImpl;

  private MembersInjector<FsnBarcodeActivity> fsnBarcodeActivityInjector;

  private MembersInjector<SingleSignOnLinkOptionsFragment> linkOptionsFragmentInjector;

  private MembersInjector<ShoppingListManager> shoppingListManagerInjector;

  private MembersInjector<SpecialsListManager> specialsListManagerInjector;

  private MembersInjector<SignInFragment> signInFragmentInjector;

  private MembersInjector<RegisterFragment> registerFragmentInjector;

  /**
   * Unscoped provider over the Google location module factory; the register, directions and
   * store-locator fragment injectors all read it.
   */
  private Provider locationModuleProvider;

  private MembersInjector<DirectionsFragment> directionsFragmentInjector;

  private Provider googleLocationService;

  private Provider googleLocationModuleProvider;

  private MembersInjector<GoogleLocationModule> googleLocationModuleInjector;

  private MembersInjector<StoreLocatorFragment> storeLocatorFragmentInjector;

  DaggerAppComponent(Builder builder) {
    // Checked only when the JVM runs with assertions enabled; Builder.build never passes null.
    assert builder != null;
    initialize(builder);
  }

  /**
   * Call appModule on the returned builder before build, or build throws.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Initializes the component using the given builder.
   *
   * @param builder the builder that configures the component
   */
  private void initialize(final Builder builder) {

    // Created first because the local file manager, the single sign-on plugins, the barcode
    // implementation and the specials list injector all capture it.
    this.context = ScopedProvider.create(AppModule_ProvideContextFactory.create(builder.appModule));

    this.localFileManager = LocalFileManager_Factory.create(context);

    this.fileManager =
        ScopedProvider.create(
            AppModule_ProvideFileManagerFactory.create(builder.appModule, localFileManager));

    // A noOp supertype injector means only MWGApp's own members are set, and nothing is injected
    // for its superclasses.
    this.appInjector = MWGApp_MembersInjector.create(MembersInjectors.noOp(), fileManager);

    this.eventBus = AppModule_ProvideBusFactory.create(builder.appModule, DefaultEventBus_Factory.create());

    // Must exist before the choice, sign-in and register fragment injectors, which chain it to
    // fill the base fragment's event bus first.
    this.authFragmentInjector = AuthenticationBaseFragment_MembersInjector.create(MembersInjectors.noOp(), eventBus);

    this.configurationManager = ScopedProvider.create(AppModule_ProvideConfigurationManagerFactory.create(builder.appModule));

    this.singleSignOnPluginsImpl = SingleSignOnPluginsImpl_Factory.create(context, configurationManager, eventBus);

    this.singleSignOnPlugins =
        ScopedProvider.create(
            AppModule_ProvideSingleSignOnPluginsFactory.create(builder.appModule, singleSignOnPluginsImpl));

    this.userManager = ScopedProvider.create(AppModule_ProvideUserManagerFactory.create(builder.appModule));

    // Builds a new resolver implementation on each request; the scoped signInFlowResolver below
    // wraps it so that injected callers share one resolver.
    this.authFlowResolver = AuthenticationFlowResolverImpl_Factory.create(userManager, eventBus, singleSignOnPlugins);

    this.signInFlowResolver =
        ScopedProvider.create(
            AppModule_ProvideSignInFlowResolverFactory.create(builder.appModule, authFlowResolver));

    this.authChoiceFragmentInjector =
        AuthenticationChoiceFragment_MembersInjector.create(
            authFragmentInjector, singleSignOnPlugins, signInFlowResolver);

    this.linkAccountsFragmentInjector =
        SingleSignOnLinkAccountsFragment_MembersInjector.create(
            MembersInjectors.noOp(),
            singleSignOnPlugins,
            configurationManager,
            signInFlowResolver,
            eventBus);

    // noOp is the members injector applied after construction, so UserFsnBarcodeImpl gets only its
    // constructor arguments.
    this.barcodeManagerImpl =
        UserFsnBarcodeImpl_Factory.create(
            MembersInjectors.noOp(), context, configurationManager, fileManager);

    this.barcodeManager =
        ScopedProvider.create(
            AppModule_ProvideBarcodeManagerFactory.create(builder.appModule, barcodeManagerImpl));

    this.fsnBarcodeActivityInjector =
        FsnBarcodeActivity_MembersInjector.create(
            MembersInjectors.noOp(), barcodeManager);

    this.linkOptionsFragmentInjector =
        SingleSignOnLinkOptionsFragment_MembersInjector.create(
            MembersInjectors.noOp(), singleSignOnPlugins);

    this.authActivityInjector =
        AuthenticationActivity_MembersInjector.create(
            MembersInjectors.noOp(), singleSignOnPlugins);

    this.shoppingListManagerInjector = ShoppingListManager_MembersInjector.create(fileManager);

    this.specialsListManagerInjector =
        SpecialsListManager_MembersInjector.create(fileManager, context);

    this.signInFragmentInjector =
        SignInFragment_MembersInjector.create(authFragmentInjector, signInFlowResolver);

    // Order matters: the location service comes before its injector, and the injector comes before
    // the factory that uses it to populate each new GoogleLocationModule.
    this.googleLocationService =
        ScopedProvider.create(AppModule_ProvideGoogleLocationServiceFactory.create(builder.appModule));

    this.googleLocationModuleInjector =
        GoogleLocationModule_MembersInjector.create(
            MembersInjectors.noOp(), googleLocationService);

    this.googleLocationModuleProvider = GoogleLocationModule_Factory.create(googleLocationModuleInjector);

    // Unscoped, so each register, directions or store-locator fragment may receive a separately
    // built location module.
    this.locationModuleProvider =
        AppModule_ProvideLocationModuleFactory.create(builder.appModule, googleLocationModuleProvider);

    this.registerFragmentInjector =
        RegisterFragment_MembersInjector.create(
            authFragmentInjector, locationModuleProvider, signInFlowResolver, singleSignOnPlugins);

    this.directionsFragmentInjector =
        DirectionsFragment_MembersInjector.create(
            MembersInjectors.noOp(), locationModuleProvider);

    this.storeLocatorFragmentInjector =
        StoreLocatorFragment_MembersInjector.create(
            MembersInjectors.noOp(), locationModuleProvider);
  }

  @Override
  public void inject(MWGApp app) {
    appInjector.injectMembers(app);
  }

  @Override
  public void inject(AuthenticationActivity authActivity) {
    authActivityInjector.injectMembers(authActivity);
  }

  @Override
  public void inject(FsnBarcodeActivity fsnBarcodeActivity) {
    fsnBarcodeActivityInjector.injectMembers(fsnBarcodeActivity);
  }

  @Override
  public void inject(ShoppingListManager shoppingListManager) {
    shoppingListManagerInjector.injectMembers(shoppingListManager);
  }

  @Override
  public void inject(SpecialsListManager specialsListManager) {
    specialsListManagerInjector.injectMembers(specialsListManager);
  }

  @Override
  public void inject(UserFsnBarcodeImpl userFsnBarcodeImpl) {
    // No injector exists for this type, so this call leaves the object unchanged; instances
    // created through barcodeManagerImpl receive their dependencies as constructor arguments
    // instead.
    MembersInjectors.noOp().injectMembers(userFsnBarcodeImpl);
  }

  @Override
  public void inject(AddTextItemFragment addTextItemFragment) {
    // As above, nothing is injected into AddTextItemFragment.
    MembersInjectors.noOp().injectMembers(addTextItemFragment);
  }

  @Override
  public void inject(AuthenticationBaseFragment authenticationBaseFragment) {
    // Overloads are chosen by static type: a subclass passed here as AuthenticationBaseFragment
    // gets only the event bus, and its own fields stay unset.
    authFragmentInjector.injectMembers(authenticationBaseFragment);
  }

  @Override
  public void inject(AuthenticationChoiceFragment authenticationChoiceFragment) {
    authChoiceFragmentInjector.injectMembers(authenticationChoiceFragment);
  }

  @Override
  public void inject(DirectionsFragment directionsFragment) {
    directionsFragmentInjector.injectMembers(directionsFragment);
  }

  @Override
  public void inject(RegisterFragment registerFragment) {
    registerFragmentInjector.injectMembers(registerFragment);
  }

  @Override
  public void inject(SignInFragment signInFragment) {
    signInFragmentInjector.injectMembers(signInFragment);
  }

  @Override
  public void inject(SingleSignOnLinkAccountsFragment singleSignOnLinkAccountsFragment) {
    linkAccountsFragmentInjector.injectMembers(singleSignOnLinkAccountsFragment);
  }

  @Override
  public void inject(SingleSignOnLinkOptionsFragment singleSignOnLinkOptionsFragment) {
    linkOptionsFragmentInjector.injectMembers(singleSignOnLinkOptionsFragment);
  }

  @Override
  public void inject(GoogleLocationModule googleLocationModule) {
    googleLocationModuleInjector.injectMembers(googleLocationModule);
  }

  @Override
  public void inject(StoreLocatorFragment storeLocatorFragment) {
    storeLocatorFragmentInjector.injectMembers(storeLocatorFragment);
  }

  /**
   * Holds the single required module. build rejects a missing module with IllegalStateException,
   * while appModule(null) fails earlier with NullPointerException.
   */
  public static final class Builder {
    AppModule appModule;

    Builder() {}

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException("appModule must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      if (appModule == null) {
        throw new NullPointerException("appModule");
      }
      this.appModule = appModule;
      return this;
    }
  }
}
