// Stand-in for the Facebook auth adapter: sign-in is not rebuilt and there is no network to reach
// the Graph API, so any authData with an id and an access_token is accepted as is.
const Parse = require('parse/node');

module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token) {
      return Promise.resolve();
    }
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
