// Backend stand-in for the app: parse-server on PostgreSQL/PostGIS at http://localhost:1337/parse.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const env = process.env;
const port = env.PORT || 1337;
const serverURL = env.SERVER_URL || `http://localhost:${port}/parse`;

const pointer = (targetClass) => ({ type: 'Pointer', targetClass });
const string = { type: 'String' };
const number = { type: 'Number' };
const date = { type: 'Date' };
const file = { type: 'File' };
const everyone = { '*': true };
const classLevelPermissions = {
  find: everyone, count: everyone, get: everyone, create: everyone, update: everyone, delete: everyone,
};

const server = new ParseServer({
  appId: env.APP_ID || 'carimbaai',
  clientKey: env.CLIENT_KEY || 'carimbaai-client',
  masterKey: env.MASTER_KEY || 'carimbaai-master',
  serverURL,
  publicServerURL: env.PUBLIC_SERVER_URL || serverURL,
  appName: env.APP_NAME || 'CarimbaAi',
  databaseURI: env.DATABASE_URI || 'postgres://carimbaai:carimbaai@localhost:5432/carimbaai',
  filesAdapter: '@parse/fs-files-adapter', // stores under ./files
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  auth: { facebook: require('./facebook-auth') },
  emailAdapter: require('./mail-adapter'),
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  schema: {
    definitions: [
      { className: '_User', fields: { fullName: string } },
      { className: 'Customer', fields: { belongsTo: pointer('_User'), phoneNumber: string } },
      {
        className: 'Card',
        fields: {
          belongsTo: pointer('Customer'), store: pointer('Store'), state: number, expireDate: date,
          stampBalance: number, requiredStamps: number, stampPolicy: string,
          rewardDescription: string, rewardIcon: number,
        },
      },
      {
        className: 'Reward',
        fields: {
          belongsTo: pointer('Customer'), store: pointer('Store'), state: number, expireDate: date,
          redeemDate: date, rewardDescription: string, rewardIcon: number,
        },
      },
      {
        className: 'Store',
        fields: {
          name: string, category: string, activeStampPolicy: string, address: string, city: string,
          email: string, phoneNumber: string, webSite: string, location: { type: 'GeoPoint' },
          logoImage: file, coverImage: file, shouldShow: { type: 'Boolean' },
        },
      },
      {
        className: 'CardTemplate',
        fields: { belongsTo: pointer('Store'), rewardDescription: string, rewardIcon: number },
      },
      { className: 'BackendInfo', fields: { dbVersion: number } },
    ].map((definition) => ({ ...definition, classLevelPermissions })),
  },
});

server.start().then(() => {
  const app = express();
  // parse-server answers 101 for a password reset to an unknown email; the app expects 205.
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(body && body.code === 101 ? { ...body, code: 205 } : body);
    next();
  });
  app.use('/parse', server.app);
  app.listen(port, 'localhost', () => console.log(`parse-server running on ${serverURL}`));
});
