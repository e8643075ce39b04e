// Part of the backend stand-in (see ../index.js): the backend logic the app calls.

// Tells the app how a Facebook sign-in goes on: 2 a user is linked to that Facebook id,
// 1 a user has that email, 0 neither.
Parse.Cloud.define('checkFacebookUser', async (request) => {
  const { email, facebookId } = request.params;
  const linked = new Parse.Query(Parse.User).equalTo('authData.facebook.id', facebookId);
  if (facebookId && (await linked.first({ useMasterKey: true }))) {
    return { status: 2 };
  }
  const byEmail = Parse.Query.or(
    new Parse.Query(Parse.User).equalTo('username', email),
    new Parse.Query(Parse.User).equalTo('email', email));
  if (email && (await byEmail.first({ useMasterKey: true }))) {
    return { status: 1 };
  }
  return { status: 0 };
});

// Each new user gets its Customer, which the user may read and write.
Parse.Cloud.afterSave(Parse.User, async (request) => {
  if (request.object.existed()) {
    return;
  }
  const user = request.object;
  const acl = new Parse.ACL(user);
  const customer = new Parse.Object('Customer');
  customer.set('belongsTo', user);
  customer.setACL(acl);
  await customer.save(null, { useMasterKey: true });
});
